/*
 * Row view showing one tournament participant's name, rating and avatar, with the avatar fetched
 * through AvatarsManager.
 */
package com.syvavex.base.tournament;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvavex.base.R;
import com.syvavex.base.model.Tournament;

public class ParticipantCell extends LinearLayout {
	private ImageView avatarView;
	private TextView nameView;
	private TextView ratingView;
	private Tournament.Participant participant;
	
	public ParticipantCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The child views exist only after inflation, so setParticipant must not be called before
		// this.
		avatarView = (ImageView) findViewById(R.id.player_avatar);
		nameView = (TextView) findViewById(R.id.player_name);
		ratingView = (TextView) findViewById(R.id.player_rate);
	}
	
	public Tournament.Participant getParticipant() {
		return participant;
	}
	
	public void setParticipant(final Tournament.Participant newParticipant) {
		participant = newParticipant;
		nameView.setText(newParticipant.name);
		ratingView.setText(Integer.toString(participant.rating));
		
		// The listener reads the participant field at delivery time rather than newParticipant,
		// which is what lets the check below work. It runs on the main thread, so it may touch the
		// views.
		AvatarsManager.INSTANCE.loadAvatar(newParticipant.userId, new AvatarsManager.OnAvatarLoadedListener() {
			
			@Override
			public void onAvatarLoaded(long userId, Bitmap bitmap) {
				// the cell may have been reused for another participant meanwhile
				if (userId == participant.userId) {
					avatarView.setImageBitmap(bitmap);
				}
			}
		});
	}

}
