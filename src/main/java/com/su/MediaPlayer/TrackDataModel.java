/*
 * Holds one track as a Parcelable record: a stream URL that the service plays, optional text
 * metadata, and a flag that lets the service move on to the next track when this one ends.
 * writeToParcel and the private Parcel constructor must handle the fields in the same order, and
 * CREATOR lets a Bundle rebuild lists of records. The buildDataList overloads turn parallel arrays
 * or lists into record lists and skip every index whose URL is null.
 */
package com.su.MediaPlayer;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class TrackDataModel implements Parcelable {
	/** Required. You get nothing without this */
	public String mediaStreamUrl;
	/** Additional Metadata Fields (all optional) */
	public String artistName, trackName, albumName, trackDescription, trackArt;
	/** Tell the media player to play the next track after finishing the current one in the Service being run. */
	public Boolean playNext = false;
	
	public static final Parcelable.Creator<TrackDataModel> CREATOR = new Parcelable.Creator<TrackDataModel>()  
	{  

		public TrackDataModel createFromParcel(Parcel in)  
		{  
			return new TrackDataModel(in);  
		}  

		public TrackDataModel[] newArray(int size)  
		{  
			return new TrackDataModel[size];  
		}  

	};  

	/**
	 * Reads the fields in the exact order writeToParcel writes them; a change in one must be made
	 * in the other.
	 */
	private TrackDataModel(Parcel in)  
	{
		mediaStreamUrl = in.readString();
		artistName = in.readString();
		trackName = in.readString();
		albumName = in.readString();
		trackDescription = in.readString();
		trackArt = in.readString();
		// The flag is written as a one-element boolean array, so it is read back into a one-slot
		// array.
		boolean[] tempBooleanArray = new boolean[1];
		in.readBooleanArray(tempBooleanArray);
		playNext = tempBooleanArray[0];
	}  
	
	public TrackDataModel(String dataPath){
		mediaStreamUrl = dataPath;
	}

	@Override
	public int describeContents() {
		// Returns 0 because the record holds only strings and a boolean, with no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(this.mediaStreamUrl);
		parcel.writeString(this.artistName);
		parcel.writeString(this.trackName);
		parcel.writeString(this.albumName);
		parcel.writeString(this.trackDescription);
		parcel.writeString(this.trackArt);
		parcel.writeBooleanArray(new boolean[] {this.playNext});
	}
	
	/**
	 * Only sets the mediaStreamUrl and trackName of a single track.
	 */
	public static ArrayList<TrackDataModel> buildDataList(String mediaStreamUrl, String trackName){
		// Returns an empty list when the URL is null.
		ArrayList<TrackDataModel> metaDataList = new ArrayList<TrackDataModel>();

		if(mediaStreamUrl != null){
			TrackDataModel track = new TrackDataModel(mediaStreamUrl);
			track.trackName = trackName;
			metaDataList.add(track);
		}
		return metaDataList;
	}

	/**
	 * Packages data in its proper packages.
	 */
	public static ArrayList<TrackDataModel> buildDataList(
			String[] mediaStreamUrl, String[] artistName,
			String[] trackName, String[] albumName, String[] trackDescription,
			String[] trackArt){
		ArrayList<TrackDataModel> metaDataList = new ArrayList<TrackDataModel>();

		// Every other array must be at least as long as mediaStreamUrl. URLs {a, null, c} give two
		// records, built from indices 0 and 2.
		for(int i = 0; i < mediaStreamUrl.length; i++){
			if(mediaStreamUrl[i] != null){
				TrackDataModel track = new TrackDataModel(mediaStreamUrl[i]);
				track.artistName = artistName[i];
				track.trackName = trackName[i];
				track.albumName = albumName[i];
				track.trackDescription = trackDescription[i];
				track.trackArt = trackArt[i];
				metaDataList.add(track);
			}
		}
		return metaDataList;
	}
	
	/**
	 * Only sets the required mediaStreamUrl and uses it as the trackName as well.
	 */
	public static ArrayList<TrackDataModel> buildDataList(List<String> mediaStreamUrl){
		ArrayList<TrackDataModel> metaDataList = new ArrayList<TrackDataModel>();
		
		for(int i = 0; i < mediaStreamUrl.size(); i++){
			if(mediaStreamUrl.get(i) != null){
				TrackDataModel track = new TrackDataModel(mediaStreamUrl.get(i));
				// The URL also serves as the track name, so notifications show it.
				track.trackName = mediaStreamUrl.get(i);
				metaDataList.add(track);
			}
		}
		return metaDataList;
	}

	public static ArrayList<TrackDataModel> buildDataList(
			List<String> mediaStreamUrl, List<String> artistName,
			List<String> trackName, List<String> trackDescription){

		// albumName and trackArt stay null in this overload.
		ArrayList<TrackDataModel> metaDataList = new ArrayList<TrackDataModel>();

		for(int i = 0; i < mediaStreamUrl.size(); i++){
			if(mediaStreamUrl.get(i) != null){
				TrackDataModel track = new TrackDataModel(mediaStreamUrl.get(i));
				track.artistName = artistName.get(i);
				track.trackName = trackName.get(i);
				track.trackDescription = trackDescription.get(i);
				metaDataList.add(track);
			}
		}
		return metaDataList;
	}

	public static ArrayList<TrackDataModel> buildDataList(
			List<String> mediaStreamUrl, List<String> artistName,
			List<String> trackName, List<String> albumName,
			List<String> trackDescription, List<String> trackArt){
		ArrayList<TrackDataModel> metaDataList = new ArrayList<TrackDataModel>();

		// Like the array version: each list must have at least as many entries as mediaStreamUrl,
		// or get throws IndexOutOfBoundsException.
		for(int i = 0; i < mediaStreamUrl.size(); i++){
			if(mediaStreamUrl.get(i) != null){
				TrackDataModel track = new TrackDataModel(mediaStreamUrl.get(i));
				track.artistName = artistName.get(i);
				track.trackName = trackName.get(i);
				track.albumName = albumName.get(i);
				track.trackDescription = trackDescription.get(i);
				track.trackArt = trackArt.get(i);
				metaDataList.add(track);
			}
		}
		return metaDataList;
	}
}
