/*
 * Carries one user's profile and can travel inside an Intent or Bundle as a Parcelable.
 * writeToParcel and the Parcel constructor must handle the same values in the same order: six
 * strings, the id, the likes list and one byte for following. Reordering either side shifts every
 * later value. CREATOR rebuilds copies through that constructor. bio, tw, fb, pin and site are not
 * written, so a rebuilt copy has them null.
 */
package it.solvenor.madcommercemobile.shopmodule;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class UserElement implements Parcelable
{
	public String userName;
	public String thumb;
	public String name;
	public String surname;
	public String deepUrl;
	public String image;
	public String bio;
	public String tw;
	public String fb;
	public String pin;
	public String site;
	public int userId;
	public List<String> likesImages = new ArrayList<String>();
	public Boolean following = false;
	
	public UserElement()
	{}
	
	public UserElement(Parcel in)
	{
		userName = in.readString();
		name = in.readString();
		surname = in.readString();
		thumb = in.readString();
		deepUrl = in.readString();
		image = in.readString();
		userId = in.readInt();
		// Fills the list made by the field initializer, which is still empty at this point.
		in.readStringList(likesImages);
		following = in.readByte() != 0;

	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(userName);
		dest.writeString(name);
		dest.writeString(surname);
		dest.writeString(thumb);
		dest.writeString(deepUrl);
		dest.writeString(image);
		dest.writeInt(userId);
		dest.writeStringList(likesImages);
		dest.writeByte((byte) (following ? 1 : 0));      // 1 when following, 0 otherwise
	}
	
	public static final Parcelable.Creator<UserElement> CREATOR = new Parcelable.Creator<UserElement>() 
	{
        @Override
        public UserElement createFromParcel(Parcel in) {
            return new UserElement(in);
        }

        @Override
        public UserElement[] newArray(int size) {
            return new UserElement[size];
        }
    };

}
