/*
 * A demo activity whose one button starts SUMediaPlayerService with five sample tracks, selecting
 * the first, and then opens SUMediaPlayerActivity.
 */
package com.su.MediaPlayer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class Sample extends Activity {
	/**
	 * Parallel arrays: index i of each array describes one track, and buildDataList indexes all of
	 * them by the positions of this array.
	 */
	private String[] mediaStreamUrl = {
			"http://podcast.example/podcast/771/2011-2-05.mp3",
			"http://podcast.example/podcast/770/2011-2-04.mp3",
			"http://podcast.example/podcast/769/2011-2-03.mp3",
			"http://podcast.example/podcast/768/2011-2-02.mp3",
			"https://audio.example/media/mp3/128/04_Far-Reaching_Influence_of_the_Home.mp3"
	};
	private String[] artistName = {
			"The Massive Folks",
			"The Massive Folks",
			"The Massive Folks",
			"The Massive Folks",
			"Sample Author"
	};
	private String[] trackName = {
			"2011-2-05",
			"2011-2-04",
			"2011-2-03",
			"2011-2-02",
			"Sample Author Sample Chapter 4 Far Reaching Influence of the Home"
	};
	/**
	 * A null entry leaves that field null on the fifth track.
	 */
	private String[] albumName = {
			"A Terribly Inventive Album Name",
			"A Terribly Inventive Album Name",
			"A Terribly Inventive Album Name",
			"A Terribly Inventive Album Name",
			null
	};
	private String[] trackDescription = {
			"This is ridiculous record about nonsense. Please listen to it at least three million times.",
			"This is ridiculous record about nonsense. Please listen to it at least three million times.",
			"This is ridiculous record about nonsense. Please listen to it at least three million times.",
			"This is ridiculous record about nonsense. Please listen to it at least three million times.",
			null
	};
	/**
	 * Every entry is null, so no track here carries art.
	 */
	private String[] albumArt = {
			null,
			null,
			null,
			null,
			null
	};


	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.samplelayout);

		Button startStream = (Button) findViewById(R.id.startStream);
		startStream.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				//Start the stream service
				Intent i = new Intent(Sample.this, SUMediaPlayerService.class);
				i.putExtra(SUMediaPlayerService.EXTRA_SELECTION_ID, 0); //Start with the first track selected.
				// The list travels as a parcelable extra that the service reads back with
				// getParcelableArrayList.
				i.putExtra(SUMediaPlayerService.EXTRA_TRACKS, 
						TrackDataModel.buildDataList(
								mediaStreamUrl,
								artistName,
								trackName,
								albumName,
								trackDescription,
								albumArt
								));
				// The service starts loading track 0, or keeps playing if that URL is already
				// playing. The activity opens while the track loads.
				startService(i);
				//Offer activity to open player
				Intent j = new Intent(Sample.this, SUMediaPlayerActivity.class);
				startActivity(j);
			}
		});

	}

}
