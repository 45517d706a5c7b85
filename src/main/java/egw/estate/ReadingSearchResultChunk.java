/*
 * Groups one page of search hits with the position recorded after it was fetched, and parcels it
 * so that a list of chunks can travel to Reading as an intent extra. The three ints are written
 * and read first in the same order, then the hit list through ReadingSearchResult.CREATOR.
 */
package egw.estate;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class ReadingSearchResultChunk implements Parcelable{
	/**
	 * These three fields are copied from the last book id, offset and position in loop held by
	 * PreferenceFTS.
	 */
	public int end_item_id;
	public int end_offset;
	public int end_position_in_loop;
	public List<ReadingSearchResult> results;
	
	public ReadingSearchResultChunk() {
		
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(end_item_id);
		dest.writeInt(end_offset);
		dest.writeInt(end_position_in_loop);
		dest.writeTypedList(results);
	}
	
	private ReadingSearchResultChunk(Parcel parcel) {
		end_item_id = parcel.readInt();
		end_offset = parcel.readInt();
		end_position_in_loop = parcel.readInt();
		// A new list is created because readTypedList fills an existing one.
		results = new ArrayList<ReadingSearchResult>();
		parcel.readTypedList(results, ReadingSearchResult.CREATOR);
	}
	
	public static final Parcelable.Creator<ReadingSearchResultChunk> CREATOR
 	= new Parcelable.Creator<ReadingSearchResultChunk>() {
 		public ReadingSearchResultChunk createFromParcel(Parcel in) {
 			return new ReadingSearchResultChunk(in);
 		}
 	
 		public ReadingSearchResultChunk[] newArray(int size) {
 			return new ReadingSearchResultChunk[size];
 		}
 	};

}
