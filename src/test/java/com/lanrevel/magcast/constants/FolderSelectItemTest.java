/*
 * Checks that a FolderSelectItem built with only the application context shows the text given to
 * setTitle in its child view whose id is title.
 */
package com.lanrevel.magcast.constants;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FolderSelectItemTest {

    @Test
    public void showsTheTitleItIsGiven() {
        FolderSelectItem item = new FolderSelectItem(RuntimeEnvironment.getApplication());

        item.setTitle("Back issues");

        TextView title = item.findViewById(io.branch.referral.R.id.title);
        assertEquals("Back issues", title.getText().toString());
    }
}
