/*
 * actionStart puts the poem into an Intent extra, onCreate reads it back and fills the card's
 * name, dynasty·author and HTML-rendered content views, and the share button calls sharePicture.
 * sharePicture renders the card at its current laid-out size into a bitmap, writes it as PNG to
 * one fixed cache file, and sends a content URI for that file through a chooser.
 */
package com.ralmetor.gushiwen;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shows one poem as a card. The share button draws the card into a PNG in the cache and hands it
 * to the system share sheet.
 */
public class SharePictureActivity extends AppCompatActivity
{
    /**
     * Key under which actionStart stores the poem and onCreate reads it back; the two must agree.
     */
    private static final String EXTRA_GUSHIWEN = "gushiwen";
    /**
     * Set in onCreate and read by sharePicture, which needs the card after layout.
     */
    private View cardView;

    public static void actionStart(Context context, GuShiWen guShiWen)
    {
        Intent intent = new Intent(context, SharePictureActivity.class);
        intent.putExtra(EXTRA_GUSHIWEN, guShiWen);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_picture);
        // Requires the extra that actionStart puts; getSerializableExtra gives null without it,
        // and the getName call below would then throw.
        GuShiWen guShiWen = (GuShiWen) getIntent().getSerializableExtra(EXTRA_GUSHIWEN);
        cardView = findViewById(R.id.share_card);
        ((TextView) findViewById(R.id.share_tv_name)).setText(guShiWen.getName());
        // Joined and parsed as GuShiWenAdapter does.
        ((TextView) findViewById(R.id.share_tv_author)).setText(guShiWen.getDynasty() + "·" + guShiWen.getAuthor());
        ((TextView) findViewById(R.id.share_tv_content)).setText(Html.fromHtml(guShiWen.getContent()));
        findViewById(R.id.share_btn_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sharePicture();
            }
        });
    }

    private void sharePicture()
    {
        // The bitmap takes the card's laid-out size: 1080 by 1500 px at 4 bytes a pixel is about
        // 6.5 MB. Before layout both sizes are 0, and createBitmap then throws
        // IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(cardView.getWidth(), cardView.getHeight(), Bitmap.Config.ARGB_8888);
        cardView.draw(new Canvas(bitmap));
        // The name is fixed, so each share overwrites the previous picture.
        File file = new File(getCacheDir(), "gushiwen.png");
        try (FileOutputStream out = new FileOutputStream(file))
        {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        catch (IOException e)
        {
            // A failed write is only logged, and no share sheet opens.
            LogHelper.e("ATU", "分享图片保存失败:" + e);
            return;
        }
        // The authority must match a FileProvider declared for this package whose paths cover the
        // cache directory, or getUriForFile throws IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/png");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // Lets the app chosen in the sheet read the content URI without file access of its own.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(intent, getString(R.string.share)));
    }
}
