/*
 * Binds UserElement rows for UserListActivity and lets each row follow or unfollow its user.
 * getView reuses or inflates the layout given at construction, asks the activity for the next page
 * when the fourth-from-last row is drawn, fills in the names and thumbnail, and for the follow
 * layout also up to four liked-item images. The follow button goes through followHim, which flips
 * the user's flag on success and redraws. Paging only happens once setRootActivity has been
 * called.
 */
package it.solvenor.madcommercemobile.shopmodule;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import it.solvenor.madcommercemobile.CommonUtilities;
import it.solvenor.madcommercemobile.MadCommerceMobileAPIClient;
import it.solvenor.madcommercemobile.wise.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserListAdapter extends ArrayAdapter<UserElement> {
	private LayoutInflater inflater;
	private int resId;
	/**
	 * Owner of the paging flags; null until setRootActivity is called.
	 */
	private UserListActivity rootActivity;

	public UserListAdapter(Context context, int resource, List<UserElement> objects) {
		super(context, resource, objects);
		// Also decides whether the liked-item images are filled in getView.
		resId = resource;
		inflater = LayoutInflater.from(context);

	}

	public void setRootActivity(UserListActivity refActivity){
		rootActivity		= 	refActivity;
	}



	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final UserElement item = getItem(position);
		// A recycled row keeps its old contents, so every field below is set again for the current
		// item.
		if(convertView == null){
			convertView = (RelativeLayout)inflater.inflate(resId, parent, false);
		}

		//Lazy Loading
		if(rootActivity!=null && rootActivity.isEnd==false){
			// With 20 rows the request fires while row 16 is drawn; lists shorter than four rows
			// never match, so they never page. Setting isLoading first keeps later binds from
			// asking again.
			if(position == (this.getCount()-4) && rootActivity.isLoading == false)
			{
				rootActivity.isLoading = true;
				rootActivity.lazyLoad();

			}
		}





		TextView userLbl = (TextView) convertView.findViewById(R.id.UserCellNickLbl);
		TextView nameLbl = (TextView) convertView.findViewById(R.id.UserCellNameLbl);
		final ImageView imgView = (ImageView) convertView.findViewById(R.id.UserCellImgView);

		Typeface noveFont = CommonUtilities.noveFont;
		Typeface noveBoldFont = CommonUtilities.noveFontBold;

		userLbl.setTypeface(noveBoldFont);
		nameLbl.setTypeface(noveFont);

		userLbl.setText(item.userName);
		nameLbl.setText(item.name+" "+item.surname);

		final ImageButton followBtn= (ImageButton) convertView.findViewById(R.id.UserCellFollowBtn);
		if(item.following){
			followBtn.setImageDrawable(this.getContext().getResources().getDrawable(R.drawable.unfollow_icon));
		}else{
			followBtn.setImageDrawable(this.getContext().getResources().getDrawable(R.drawable.follow_icon));
		}
		// Not focusable, so the button does not take focus from the row and row taps still reach
		// the list's item listener.
		followBtn.setFocusable(false);
		followBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				followHim(item,followBtn);
				
			}
		});

		ImageLoader imgLoader = ImageLoader.getInstance();
		// Shows the placeholder until the image arrives and caches it in memory and on disk.
		DisplayImageOptions options =  new DisplayImageOptions.Builder().showStubImage(R.drawable.people_placeholder).cacheInMemory(true).cacheOnDisc(true).build();
		// Spaces in the URL are encoded as %20 before loading.
		imgLoader.displayImage(item.thumb.replace(" ","%20"), imgView,options);




		if(resId==R.layout.follow_cell_layout){
			//SetupFollowups Likes Images
			TextView followLabel = (TextView) convertView.findViewById(R.id.FollowCellFollowingLabel);
			ImageView imgOne = (ImageView) convertView.findViewById(R.id.FollowCellImgOne);
			ImageView imgTwo = (ImageView) convertView.findViewById(R.id.FollowCellImgTwo);
			ImageView imgThree = (ImageView) convertView.findViewById(R.id.FollowCellImgThree);
			ImageView imgFour = (ImageView) convertView.findViewById(R.id.FollowCellImgFour);
			ImageView img;
			List<ImageView> imgList = new ArrayList<ImageView>();
			imgList.add(imgOne);
			imgList.add(imgTwo);
			imgList.add(imgThree);
			imgList.add(imgFour);
			
			followLabel.setTypeface(noveFont);
			
			if(item.following) {
				followLabel.setText("Following");
				followLabel.setTextColor(this.getContext().getResources().getColor(R.color.green_wise));
			}else{
				followLabel.setText("Follow");
				followLabel.setTextColor(this.getContext().getResources().getColor(R.color.search_gray));
			}

			int i;
			// For example, two likes fill slots 0 and 1, and the next loop clears slots 2 and 3 so
			// a recycled row shows no images from its previous user.
			for(i = 0;i<item.likesImages.size() && i < imgList.size(); i++)	{
				img = imgList.get(i);
				imgLoader.displayImage(item.likesImages.get(i).replace(" ","%20"), img,options);

			}
			for(;i<imgList.size();i++){
				img = imgList.get(i);
				img.setImageDrawable(null);
			}


		}



		return convertView;
	}
	
	private void followHim(final UserElement user,final ImageButton b){
		final MadCommerceMobileAPIClient syncClient = MadCommerceMobileAPIClient.sharedClient();
		
		// Without a login the request is replaced by the login screen in the else branch.
		if(MadCommerceMobileAPIClient.synchronousLogin()==true){

			// Disabled until a reply or failure arrives, so a second tap cannot send a second
			// request.
			b.setEnabled(false);

			String requestString;
			// The current flag picks the call: a followed user is unfollowed through the delete
			// path, any other user is followed.
			if(user.following){
				requestString = "api/accounts/follow/"+user.userId+"/delete";
			}else{
				requestString = "api/accounts/follow/"+user.userId;
			}

			syncClient.post(this.getContext(),syncClient.getAbsoluteUrl(requestString),null, 
					new JsonHttpResponseHandler() {

				@Override
				public void onSuccess(JSONObject jsonObj) {
					// An error reply refreshes the token and leaves the flag and icon unchanged;
					// the button is enabled again either way.
					if(jsonObj.has("error")){
						MadCommerceMobileAPIClient.sharedClient().getNewToken();
					}else{
						if(user.following){
							b.setImageDrawable(getContext().getResources().getDrawable(R.drawable.follow_icon));
						}else{
							b.setImageDrawable(getContext().getResources().getDrawable(R.drawable.unfollow_icon));
						}

						user.following = !user.following;
						// b may show another user by now: the rows are drawn again from their users.
						notifyDataSetChanged();
					}
					b.setEnabled(true);

				}

				@Override
				public void onFailure(Throwable error) {
					b.setEnabled(true);
				}

				@Override
				public void onFailure(Throwable error, String content) {
					b.setEnabled(true);
				}

				@Override
				public void onFailure(Throwable error, JSONArray content) {
					b.setEnabled(true);
				}

				@Override
				public void onFailure(Throwable error,
						JSONObject content) {
					b.setEnabled(true);

				}


			});
		}else{
			// pop_after is passed to the login screen, which is started from the owning activity.
			Intent lIntent = new Intent(getContext().getApplicationContext(),LoginActivity.class);
			lIntent.putExtra("pop_after", true);
			rootActivity.startActivity(lIntent);
		}
	}

}
