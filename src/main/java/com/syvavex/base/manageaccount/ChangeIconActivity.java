/*
 * Lets the user replace the account avatar with one of 29 built-in images or with a picture picked
 * from the gallery, then sends the choice to the server. initControls binds 30 image views, frames
 * the starting selection and gives every view a click handler that records the tapped slot in
 * currentIcon. onActivityResult decodes the picked image, shrinks it to a small square and selects
 * the custom slot. On submit, the custom bitmap is uploaded when the custom slot is selected;
 * otherwise the slot number plus one is sent through the "change_face" action. On success the
 * activity returns RESULT_OK with a refresh flag and closes.
 */
package com.syvavex.base.manageaccount;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.R;
import com.syvavex.base.authorization.ConfirmSignupActivity;
import com.syvavex.base.httpserver.ApiWrapper;
import com.syvavex.base.httpserver.HTTPClient;
import com.syvavex.base.model.Avatar;
import com.syvavex.base.model.Player;
import com.zenberel.utils.MessageBox;
import com.zenberel.utils.SafeProgressDialog;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

public class ChangeIconActivity extends BaseActivity
{
    /**
     * Slot 0 is the custom-picture view and slots 1 to 29 are the built-in avatars, so a slot
     * index is also the avatar index given to Avatar.setAvatar. The size works despite the textual
     * order because avatarCount is a compile-time constant.
     */
    private ImageView icons[] = new ImageView[avatarCount];

    private static final int avatarCount = 30;
    /**
     * Side length in pixels of the square that a picked picture is scaled to in onActivityResult.
     */
    private static final int iconWidth = 31;
    /**
     * Custom picture waiting to be uploaded: null until it is downloaded or picked, and set back
     * to null after a successful upload.
     */
    private Bitmap customIconBitmap = null;
    /**
     * Request code for the gallery pick; onActivityResult acts only on results carrying it.
     */
    private final int IMAGE_UPLOAD = 1;

    ImageView customIcon;
    
    /**
     * Selected slot: 1 to 29 for a built-in avatar, 0 or -1 for the custom picture (-1 after a tap
     * on it or a fresh pick).
     */
    private int currentIcon = 0;

    @Override
    public boolean isAuthorizationRequires()
    {
        return true;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_icon_layout);
        // getExtras() is used directly, so the starting intent must carry an extras bundle; a
        // missing "avatar_id" reads as 0, which selects the custom slot.
        currentIcon = getIntent().getExtras().getInt("avatar_id");
        
        // Avatar must be initialised before initControls calls Avatar.downloadImage and
        // Avatar.setAvatar.
        Avatar.initAvatars(this);
        
        initControls();
    }

    private void initControls()
    {
        // The binding order matters: icons[i] must be imageView i, because the slot index is what
        // later goes to the server.
        customIcon = (ImageView)findViewById(R.id.customIcon);
        icons[0] = customIcon;
        icons[1] = (ImageView)findViewById(R.id.imageView1);
        icons[2] = (ImageView)findViewById(R.id.imageView2);
        icons[3] = (ImageView)findViewById(R.id.imageView3);
        icons[4] = (ImageView)findViewById(R.id.imageView4);
        icons[5] = (ImageView)findViewById(R.id.imageView5);
        icons[6] = (ImageView)findViewById(R.id.imageView6);
        icons[7] = (ImageView)findViewById(R.id.imageView7);
        icons[8] = (ImageView)findViewById(R.id.imageView8);
        icons[9] = (ImageView)findViewById(R.id.imageView9);
        icons[10] = (ImageView)findViewById(R.id.imageView10);
        icons[11] = (ImageView)findViewById(R.id.imageView11);
        icons[12] = (ImageView)findViewById(R.id.imageView12);
        icons[13] = (ImageView)findViewById(R.id.imageView13);
        icons[14] = (ImageView)findViewById(R.id.imageView14);
        icons[15] = (ImageView)findViewById(R.id.imageView15);
        icons[16] = (ImageView)findViewById(R.id.imageView16);
        icons[17] = (ImageView)findViewById(R.id.imageView17);
        icons[18] = (ImageView)findViewById(R.id.imageView18);
        icons[19] = (ImageView)findViewById(R.id.imageView19);
        icons[20] = (ImageView)findViewById(R.id.imageView20);
        icons[21] = (ImageView)findViewById(R.id.imageView21);
        icons[22] = (ImageView)findViewById(R.id.imageView22);
        icons[23] = (ImageView)findViewById(R.id.imageView23);
        icons[24] = (ImageView)findViewById(R.id.imageView24);
        icons[25] = (ImageView)findViewById(R.id.imageView25);
        icons[26] = (ImageView)findViewById(R.id.imageView26);
        icons[27] = (ImageView)findViewById(R.id.imageView27);
        icons[28] = (ImageView)findViewById(R.id.imageView28);
        icons[29] = (ImageView)findViewById(R.id.imageView29);
        
        // When the custom picture is the starting choice, it is fetched only if none is held yet,
        // then shown and framed.
        if (this.currentIcon == -1 || this.currentIcon == 0)
        {
        	if (this.customIconBitmap == null)
        		this.customIconBitmap = Avatar.downloadImage();
        	this.customIcon.setImageBitmap(this.customIconBitmap);
        	customIcon.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.border));
        }
        
        for (int i = 0; i < avatarCount; i++)
        {
        	// Slot 0 is skipped because it shows the custom bitmap, not a numbered avatar.
        	if (i > 0)
        	{                
        		Avatar.setAvatar(Player.AvatarSize.MEDIUM, icons[i], i);
        	}
        	
            // Frames the starting selection; with currentIcon 0 slot 0 is framed again, and with
            // -1 no slot in the loop matches.
            if (i == currentIcon)
            {
            	icons[i].setBackgroundDrawable(this.getResources().getDrawable(R.drawable.border));
            }

            // Every view shares the same logic: clear all frames, record the tapped slot, then
            // frame only the tapped view.
            icons[i].setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The loop starts at 1 because slot 0 is customIcon, whose frame is cleared
                    // after the loop; a tap on slot i sets currentIcon to i, and a tap on
                    // customIcon sets it to -1.
                    for (int i = 1; i < avatarCount; i++)
                    {
                        icons[i].setBackgroundDrawable(null);
                        if (v == icons[i])
                            currentIcon = i;
                        if (v == customIcon)
                            currentIcon = -1;
                    }
                    customIcon.setBackgroundDrawable(null);
                    v.setBackgroundDrawable(getResources().getDrawable(R.drawable.border));
                }
            });
        }
    }
    

    /**
     * Only accounts with a confirmed email may pick a custom picture; the others get a dialog
     * whose positive button opens ConfirmSignupActivity and whose negative button only closes it.
     */
    public void choosePictureClick(View view)
    {
    	
    	if (!HTTPClient.getInstance().isEmailConfirmed())
    	{
    		
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setTitle(R.string.change_icon_needs_reg_title);
    		builder.setMessage(R.string.change_icon_needs_reg_message);
            final ChangeIconActivity context = this;
    		
            DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
            	@Override
            	public void onClick(DialogInterface dialog, int which) {
            		
	            	Intent intent = new Intent(context, ConfirmSignupActivity.class);
	            	context.startActivity(intent);
            		
            	}
            	
            };
    		builder.setPositiveButton(R.string.change_icon_needs_reg_positive, l);
    		builder.setNegativeButton(R.string.change_icon_needs_reg_negative, null);
    		builder.create().show();
    		
    	}
    	else
    	{
	        // Opens the system picker on external images; the choice comes back to
	        // onActivityResult with IMAGE_UPLOAD as the request code.
	        Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
	        startActivityForResult(i, IMAGE_UPLOAD);
    	}
    }

    /**
     * Builds two tasks but runs at most one, chosen from currentIcon and customIconBitmap at the
     * end of this method.
     */
    public void sumbitButtonClick(View view)
    {
        AsyncTask<Void, Void, Map<String, String>> task = new AsyncTask<Void, Void, Map<String, String>>()
        {
            ProgressDialog pd;
            @Override
            protected void onPreExecute()
            {
                this.pd = SafeProgressDialog.show(ChangeIconActivity.this,getResources().getString(R.string.loading),  getResources().getString(R.string.wait));
                super.onPreExecute();
            }            
            @Override
            protected Map<String, String> doInBackground(Void... params)
            {
                Map<String, String> parameters = new HashMap<String, String>();
                // The server id is the slot plus one, so slot 12 is sent as "13".
                parameters.put("id", Integer.toString(currentIcon+1));
                try
                {
                    return ApiWrapper.requestAction("change_face", parameters);
                }
                catch (Exception e)
                {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Map<String, String> result)
            {
                super.onPostExecute(result);
                pd.dismiss();
                if (result != null)
                {
                    // A "code" of "0" means success; any other code shows the server's "descr"
                    // text and keeps the activity open.
                    if (result.get("code").equals("0"))
                    {
                        // The refresh flag tells the caller to reload the account screen once this
                        // activity finishes.
                        Intent intent = new Intent(ChangeIconActivity.this, ManageAccountActivity.class);
                        intent.putExtra("EXTRA_ACTIVITY_REFRESH", true);
                        setResult(RESULT_OK, intent);
                        ChangeIconActivity.this.finish();
                    }
                    else
                    {
                        MessageBox.show(ChangeIconActivity.this, R.string.error, result.get("descr"));
                    }
                }
                else
                {
                    MessageBox.show(ChangeIconActivity.this, R.string.error, R.string.try_again);
                }
            }
        };
        // Sends customIconBitmap as the "avafile" part of a "change_face" upload; an exception
        // leaves the response null.
        AsyncTask<Void, Void, HttpResponse> taskUploadPicture = new AsyncTask<Void, Void, HttpResponse>() {
        	
        	ProgressDialog pd;

  	      @Override
  	      protected HttpResponse doInBackground(Void... params) {
  	      	
  	      	HttpResponse response = null;
  	      	try {
                      response = ApiWrapper.uploadImage("change_face", "avafile", customIconBitmap);
                  } catch (Exception e) {
                  }
  	      	return response;
  	      }

  	      
  	      @Override
  	      protected void onPreExecute()
  	      {
  	          pd = ProgressDialog.show(ChangeIconActivity.this,getResources().getString(R.string.loading),  getResources().getString(R.string.wait));
  	          super.onPreExecute();
  	      }

  	      @Override
  	      protected void onPostExecute(HttpResponse response) {
  	      	
  	      	super.onPostExecute(response);
  				pd.dismiss();
  				// A null response or any status other than 200 shows the retry message and keeps
  				// both the activity and the picked bitmap.
  				if (response == null || response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
  					MessageBox.show(ChangeIconActivity.this, R.string.error, R.string.try_again);
  					return;
  				}
  				// The uploaded picture is no longer held once the server has accepted it.
  				customIconBitmap = null;
  	             Intent intent = new Intent(ChangeIconActivity.this, ManageAccountActivity.class);
  	             intent.putExtra("EXTRA_ACTIVITY_REFRESH", true);
  	             setResult(RESULT_OK, intent);
  	             ChangeIconActivity.this.finish();
  	
          }



        };
        
        // -1 or 0 means the custom picture is selected, so it has to be uploaded (once there is one)
        if ((currentIcon == -1 || currentIcon == 0) && customIconBitmap == null)
        	MessageBox.show(this, R.string.error, R.string.change_icon_no_picture);
        else if (currentIcon == -1 || currentIcon == 0)
        	taskUploadPicture.execute();
        else
        	task.execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent)
    {
    	
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        // Results without an intent are ignored, as are other request codes.
        if (requestCode == IMAGE_UPLOAD && imageReturnedIntent != null)
        {
               Uri selectedImage = Uri.parse(imageReturnedIntent.getDataString());

               ContentResolver cr = this.getContentResolver();
	           InputStream inputStream;
	           try {
		           inputStream = cr.openInputStream(selectedImage);
	               
	              BitmapFactory.Options allAutoOptions;
	              allAutoOptions= new BitmapFactory.Options();
	              // inSampleSize 8 decodes at one eighth of each side, so a 2000x1600 photo
	              // decodes to 250x200 and uses far less memory before scaling.
	              allAutoOptions.inSampleSize=8;
	               
	               
	               customIconBitmap = BitmapFactory.decodeStream(inputStream, null, allAutoOptions);
	               		               
	               // decodeStream gives null when the data is not a decodable image; that case
	               // shares the FileNotFoundException path with a missing file.
	               if (!(customIconBitmap != null))
	                   throw new FileNotFoundException("File not found or has wrong extension!");
	               // Scales to 31x31 without filtering and without keeping the aspect ratio, so
	               // 250x200 also becomes 31x31.
	               customIconBitmap = Bitmap.createScaledBitmap(customIconBitmap, iconWidth, iconWidth, false);
	               
	         	   customIcon.setImageBitmap(customIconBitmap);
	               	               
	               // Clears the frames of the built-in slots and selects the custom slot as -1, so
	               // the next submit takes the upload path.
	               for (int i = 1; i < icons.length; i++)
	             	  icons[i].setBackgroundDrawable(null);
	               
	               customIcon.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.border));
	               currentIcon = -1;
	           } 
	           catch (FileNotFoundException e) 
	           {
	                // Shows either the resolver's message or the decode-failure text.
	                MessageBox.show(ChangeIconActivity.this, R.string.error, e.getMessage());
	            }        
        }
    }
}
