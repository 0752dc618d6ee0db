/*
 * Taps row 3 of MainActivity's first page to open SharePictureActivity, presses its share button
 * and checks the chooser it starts. The chooser must wrap an ACTION_SEND of type image/png with
 * read permission granted and a content URI whose first four bytes are the PNG signature.
 */
package com.ralmetor.gushiwen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SharePictureActivityTest extends SiteTest
{
    @Test
    public void tapsPoemAndSharesItAsPicture() throws Exception
    {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> ((ListView) main.findViewById(R.id.listview)).getCount() == 10);
        SharePictureActivity share = tapRow(main, 3, lastPage().get(3));

        share.findViewById(R.id.share_btn_share).performClick();
        // Robolectric records started activities instead of running them, so the chooser is read
        // back here.
        Intent chooser = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        byte[] head = new byte[4];
        // Reading through the content resolver checks that the URI resolves to the file that was
        // written.
        try (InputStream in = share.getContentResolver().openInputStream(stream))
        {
            assertEquals(4, in.read(head));
        }
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, head);
    }
}
