/*
 * Carries one search hit between ReadingSearch and Reading as a Parcelable: the item, chapter and
 * paragraph ids, plus the title, code and HTML content. writeToParcel and the private constructor
 * must keep the same field order, because a parcel is read back by position.
 */
package egw.estate;

import android.os.Parcel;
import android.os.Parcelable;

public class ReadingSearchResult implements Parcelable{
	public int downloadItemId;
	public int chapterId;
	public int paragraphId;
	public String title;
	public String code;	
	public String content;
	
	public ReadingSearchResult() {
		
	}
	
	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are set.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(downloadItemId);
		dest.writeInt(chapterId);
		dest.writeInt(paragraphId);
		dest.writeString(title);
		dest.writeString(code);
		dest.writeString(content);
	}
	
	private ReadingSearchResult(Parcel parcel) {
		downloadItemId = parcel.readInt();
		chapterId = parcel.readInt();
		paragraphId = parcel.readInt();
		title = parcel.readString();
		code = parcel.readString();
		content = parcel.readString();
	}
	
	/**
	 * Used by ReadingSearchResultChunk's readTypedList and by the platform to rebuild hits.
	 */
	public static final Parcelable.Creator<ReadingSearchResult> CREATOR
 	= new Parcelable.Creator<ReadingSearchResult>() {
 		public ReadingSearchResult createFromParcel(Parcel in) {
 			return new ReadingSearchResult(in);
 		}
 	
 		public ReadingSearchResult[] newArray(int size) {
 			return new ReadingSearchResult[size];
 		}
 	};

}
