package com.obvito.pics.profile;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.bstoneinfo.pics.R;
import com.obvito.lib.utils.ESUtils;
import com.obvito.lib.view.ESRecyclerView;
import com.obvito.pics.data.User;

/**
 * One row of a user list: portrait and nickname. A tap opens the user's profile, with `source` as
 * the analytics tag unless a subclass overrides openProfile.
 */
public class UserItemViewHolder extends ESRecyclerView.ViewHolder<User> {

    private final String source;
    private final PortraitView portraitView;
    private final TextView nicknameView;

    public UserItemViewHolder(@NonNull ViewGroup parent, String source) {
        super(parent, R.layout.user_list_item);
        this.source = source;
        portraitView = findViewById(R.id.iv_portrait);
        nicknameView = findViewById(R.id.tv_nickname);
    }

    protected void openProfile(User user) {
        UserProfileActivity.openProfile(getContext(), user, source);
    }

    @Override
    protected void bind(int position, User item) {
        portraitView.setPortrait(item.getPortrait());
        nicknameView.setText(item.getNickName());
        ESUtils.setOnClickListener(itemView, (View v) -> openProfile(item));
    }
}
