/*
 * Inflates the folder_select_item_view layout into this RelativeLayout and keeps its title
 * TextView, so setTitle can change the shown text after construction.
 */
package com.lanrevel.magcast.constants;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bdgbeehdae.egjbdgbeehdae.R;

public class FolderSelectItem extends RelativeLayout {

    private TextView title;

    public FolderSelectItem(Context context) {
        super(context);

        // The inflater comes from the view's context, which the super call sets first.
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(R.layout.folder_select_item_view, this);

        this.title = this.findViewById(io.branch.referral.R.id.title);
    }

    public void setTitle(String newTitle) {
        this.title.setText(newTitle);
    }
}
