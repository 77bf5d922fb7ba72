/*
 * Shows a grid of three photo slots, built with the words Customer, Device and Other and a plus
 * icon, under a toolbar titled from the static TITLE. Each grid cell binds its text and picture
 * through a view holder cached on the cell view. The OK button and any options menu item close the
 * screen.
 */
package com.seltario.amsf.activities;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.seltario.amsf.R;
import com.seltario.amsf.models.api.Photo;
import com.seltario.bloomreeflib.core.GenericAdapter;
import com.seltario.bloomreeflib.interfaces.Interfaces;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

public class AddPhotoActivity extends BasicActivity {

	/**
	 * Static, so it is shared by every instance and must be assigned before the activity is
	 * created, because onCreate reads it only once.
	 */
	public static String TITLE = "";
	private List<Photo> photos = new ArrayList<>();
	private GridView gvList;
	private Button btnOk;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_photo);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		getSupportActionBar().setTitle(TITLE);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));

		photos.add(new Photo("", R.drawable.ic_icon_plus_red, "Customer"));
		photos.add(new Photo("", R.drawable.ic_icon_plus_red, "Device"));
		photos.add(new Photo("", R.drawable.ic_icon_plus_red, "Other"));

		gvList = (GridView) findViewById(R.id.gvList);
        gvList.setAdapter(new GenericAdapter(this, photos, R.layout.add_photo_item, new Interfaces.GenericAdapter() {
            @Override
            public View onItemCreated(View view, Object model, final int position) {
				View convertView = view;
				final PhotoViewHolder holder;
				final Photo photo;

				// A null tag means this cell view has not been bound before; the holder is built
				// once and stored as the tag, so later binds of a reused view skip the
				// findViewById lookups.
				if (convertView.getTag() == null) {
					holder = new PhotoViewHolder(AddPhotoActivity.this);
					holder.tvDesc = (TextView) convertView.findViewById(R.id.tvDesc);
					holder.tvDesc.setSelected(true);
					holder.ivPicture = (ImageView) convertView.findViewById(R.id.ivPicture);
					convertView.setTag(holder);
				} else {
					holder = (PhotoViewHolder) convertView.getTag();
				}

				photo = (Photo) model;
				holder.tvDesc.setText(photo.Description);
				// Load the remote picture if there is one, else the placeholder resource.
				if(photo.PhotoURL != null && !photo.PhotoURL.isEmpty())
					Glide.with(AddPhotoActivity.this).load(photo.PhotoURL).into(holder.ivPicture);
				else
					Glide.with(AddPhotoActivity.this).load(photo.PhotoResID).into(holder.ivPicture);

				holder.ivPicture.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						// Returning true consumes the long press, so no further long-click
						// handling follows it.
						return true;
					}
				});

				holder.ivPicture.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				});
                return convertView;
            }
        }));
		gvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
			}
		});
		btnOk = (Button) findViewById(R.id.btnOk);
		btnOk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}



	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every menu item, including the home-as-up arrow enabled in onCreate, closes the screen
		// with a fade-out exit animation.
		finish();
		overridePendingTransition(0, R.anim.fade_out);
		return true;
	}
}
