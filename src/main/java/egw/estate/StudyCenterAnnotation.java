/*
 * Base list screen for one study-center folder. onCreate resolves the folder from the intent, and
 * every onResume asks the subclass's getAnnotations for its rows and binds them through
 * ListAdapter, which draws folders by name and annotations with a running number and a cached
 * icon. Long-press menu actions rename, delete, reorder or move rows through ORMLite DAOs and
 * ModelBookAnnotation.setRanks, then reload by calling handleIntent again. Tapping a folder opens
 * a new StudyCenter on it; tapping an annotation opens Reading with the list's annotation ids.
 */
package egw.estate;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;

import egw.estate.StudyCenterListItem.Type;
import egw.estate.models.ModelBookAnnotation;
import egw.estate.models.ModelBookAnnotation.AnnotationType;
import egw.estate.models.ModelExtDownloadItem;
import egw.estate.models.ModelFolder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class StudyCenterAnnotation extends ListActivity {

	private static final String TAG = "StudyCenterAnnotation";

	/**
	 * Item ids for the context menu; onContextItemSelected switches on them, and any other id goes
	 * to the superclass.
	 */
	private static final int MENU_VIEW = 1;
	private static final int MENU_DELETE = 2;
	private static final int MENU_RENAME = 3;
	private static final int MENU_MOVE_TO_TOP = 4;
	private static final int MENU_MOVE_TO_POSITION = 5;
	private static final int MENU_MOVE_TO_FOLDER = 6;


	/**
	 * Rows currently shown, folders before annotations; replaced on every handleIntent and also
	 * the list the adapter removes rows from.
	 */
	private List<StudyCenterListItem> items;
	/**
	 * The folder rows of items, rebuilt together with it; its size is subtracted from a row's
	 * position so annotations are numbered from 1.
	 */
	private List<ModelFolder> folders;
	/**
	 * Folder being shown, resolved once in onCreate; its id feeds getAnnotations and its name is
	 * passed to Reading.
	 */
	private ModelFolder mFolder;

	private DatabaseHelper mDbHelper;

	private class ListAdapter extends ArrayAdapter<StudyCenterListItem> {


		/**
		 * Icons are loaded lazily per annotation type so each resource is fetched once per
		 * adapter.
		 */
		HashMap<AnnotationType, Drawable> mCachedTypeDrawables;

		private Drawable mCachedFolderDrawable;

		ListAdapter(Activity context, List<StudyCenterListItem> items) {

			super(context, R.id.title, items);

			mCachedTypeDrawables = new HashMap<AnnotationType, Drawable>();

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Rows are recycled and both kinds share one layout, so each branch below must set the
			// title and the icon visibility every time.
			if(convertView == null) {

				convertView = getLayoutInflater().inflate(R.layout.study_center_list_adapter,
						null);

			}

			StudyCenterListItem item = getItem(position);
			switch (item.type) {
			case ANNOTATION: convertView = getViewForAnnotation(position, convertView, parent); break;
			case FOLDER: convertView = getViewForFolder(position, convertView, parent); break;
			default:
				Log.w(TAG, "The item type didn't match a valid type. " +
						"type: " + item.type);
				break;
			}
			return convertView;
		}

		public View getViewForAnnotation(final int position, View convertView, ViewGroup parent) {
			ModelBookAnnotation item = getItem(position).annotation;
			TextView title = (TextView) convertView.findViewById(R.id.title);
			// With two folder rows, position 2 is the first annotation and is shown as "1. title".
			title.setText(position-folders.size()+1 + ". " + item.getTitle());

			ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
			Drawable iconDrawable = getIconForType(item.getAnnotationType());
			if(iconDrawable != null) {
				icon.setImageDrawable(iconDrawable);
				icon.setVisibility(View.VISIBLE);
			} else {
				icon.setVisibility(View.GONE);
			}
			return convertView;
		}

		public View getViewForFolder(final int position, View convertView, ViewGroup parent) {
			ModelFolder item = getItem(position).folder;
			TextView title = (TextView) convertView.findViewById(R.id.title);
			title.setText(item.getName());
			ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
			Drawable iconDrawable = getIconForFolder();
			if(iconDrawable != null) {
				icon.setImageDrawable(iconDrawable);
				icon.setVisibility(View.VISIBLE);
			} else {
				icon.setVisibility(View.GONE);
			}
			return convertView;
		}

		/**
		 * Types other than the three handled return null without being cached, and the caller then
		 * hides the icon.
		 */
		private Drawable getIconForType(AnnotationType type) {
			Drawable d;
			if(mCachedTypeDrawables.containsKey(type)) {
				d = mCachedTypeDrawables.get(type);
			} else {
				Resources res = getResources();
				switch(type) {
				case BOOKMARK: d = res.getDrawable(R.drawable.bookmark_white); break;
				case NOTE: d = res.getDrawable(R.drawable.note_white); break;
				case HIGHLIGHT: d = res.getDrawable(R.drawable.highlighter_white); break;
				default: return null;
				}
				mCachedTypeDrawables.put(type, d);
			}
			return d;
		}

		private Drawable getIconForFolder() {
			Drawable d;
			if(mCachedFolderDrawable != null) {
				d = mCachedFolderDrawable;
			} else {
				Resources res = getResources();
				mCachedFolderDrawable = res.getDrawable(R.drawable.folder_white);
				d = mCachedFolderDrawable;
			}
			return d;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.studycenterlist);

		mDbHelper = EGWApplication.getInstance().mDbHelper;

		// Resolved once, so the folder stays fixed for this activity even though the list is
		// reloaded many times.
		mFolder = getFolder();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading here refreshes the list whenever the screen returns to the front, for example
		// back from Reading or a child folder.
		handleIntent(getIntent());
	}

	/**
	 * The intent argument is not read; the list is rebuilt from mFolder, and this is also the
	 * refresh step after reorders and moves.
	 */
	private void handleIntent(Intent intent) {


		items = getAnnotations(mFolder.getId());
		// A null result from the subclass is treated as an empty list.
		if(items == null) {
			items = new ArrayList<StudyCenterListItem>();
		}

		folders = new ArrayList<ModelFolder>();

		for(StudyCenterListItem item: items) {
			if(item.type.equals(Type.FOLDER)) {
				folders.add(item.folder);
			}
		}

		ListAdapter adapter =
			new ListAdapter(this,
					items);
		setListAdapter(adapter);

		registerForContextMenu(getListView());
	}

	private ModelFolder getFolder() {

		DatabaseHelper dbh = EGWApplication.getInstance().
		mDbHelper;

		ModelFolder entry = null;

		// A missing extra gives -1; that, or an id with no matching row, falls back to the root
		// folder.
		int folderId = getIntent().getIntExtra(StudyCenter.EXTRA_FOLDER_ID, -1);
		if(folderId > -1) {

			entry = ModelFolder.getOne(dbh, folderId);

		}
		if(entry == null) {
			entry = ModelFolder.getRoot(dbh);
		}

		return entry;

	}

	/**
	 * Subclasses return the rows for folderId with folders first, since the annotation numbering
	 * in the adapter depends on that order.
	 */
	public abstract List<StudyCenterListItem> getAnnotations(int folderId);

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;

		StudyCenterListItem item = ((ListAdapter) getListAdapter()).getItem(info.position);


		// Rename and delete are offered for both kinds of row; view and the three move actions
		// only for annotations.
		menu.add(0, MENU_RENAME, 0, getString(R.string.button_rename));

		if(item.type == Type.ANNOTATION) {
			menu.add(0, MENU_VIEW, 0, getString(R.string.menu_view_annotation));

			menu.add(0, MENU_MOVE_TO_TOP, 0, getString(R.string.menu_move_to_top));

			menu.add(0, MENU_MOVE_TO_POSITION, 0, getString(R.string.menu_move_to_pos));

			menu.add(0, MENU_MOVE_TO_FOLDER, 0, getString(R.string.menu_move_to_folder));


			menu.setHeaderTitle(item.annotation.getTitle());
		} else if(item.type == Type.FOLDER) {
			menu.setHeaderTitle(item.folder.getName());
		}

		menu.add(0, MENU_DELETE, 0, getString(R.string.button_delete));
	}

	/**
	 * Builds the full rank order of this list's annotations with one of them moved to index to,
	 * saves it through setRanks, then reloads.
	 */
	private void _setOrder(final int annotationId, int to) {

		ListAdapter adapter =
			(ListAdapter) getListAdapter();

		ArrayList<Integer> ids = new ArrayList<Integer>();

		if(to < 0) {
			to = 0;
		}

		for(int i=0;i<adapter.getCount();i++) {
			StudyCenterListItem listItem = adapter.getItem(i);
			if(!listItem.type.equals(Type.FOLDER)) {
				ids.add(listItem.annotation.getId());
			}		}

		// The boxed Integer selects remove(Object), so the id value is dropped rather than the
		// element at that index.
		ids.remove(new Integer(annotationId)); // remove first

		// to is clamped into 0..ids.size(). Example: ids [5,7,9], moving 9 to 0 gives [5,7] then
		// [9,5,7]; asking for index 8 clamps to 2 and puts 9 last.
		if(to > ids.size()) { // weird case
			to = ids.size();
		}

		ids.add(to, annotationId); // add to pos

		ModelBookAnnotation.setRanks(ids);
		handleIntent(getIntent()); // Refresh
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterContextMenuInfo menuInfo = (AdapterContextMenuInfo) item.getMenuInfo();

		ListAdapter adapter = (ListAdapter) getListAdapter();

		// Declared final so the dialog listeners below can use it after this method has returned.
		final StudyCenterListItem listItem = adapter.getItem(menuInfo.position);

		LayoutInflater inflater;

		boolean ret;

		switch(item.getItemId()) {
		case MENU_DELETE:
			new AlertDialog.Builder(this)
			.setTitle(R.string.button_delete)
			.setMessage(R.string.title_are_you_sure)
			.setPositiveButton(R.string.button_ok,
					new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog,
						int which) {
					deleteListItem(listItem);
				}

			}
			)
			.setNegativeButton(R.string.button_cancel,
					new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog,
						int which) {
					// Do nothing
				}

			}
			)
			.show();
			ret = true;
			break;


		// Viewing reuses the tap handler, so it behaves exactly like tapping the row.
		case MENU_VIEW: onListItemClick(getListView(), menuInfo.targetView,
				menuInfo.position, menuInfo.id);
		ret = true;
		break;

		case MENU_RENAME:
			inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
			final View layout = inflater.inflate(R.layout.dialog_edit_text,
					(ViewGroup) findViewById(R.id.layout_root));
			final EditText name = (EditText) layout.findViewById(R.id.name);
			switch (listItem.type) {
			case ANNOTATION:
				name.setText(listItem.annotation.getTitle());
				break;
			case FOLDER:
				name.setText(listItem.folder.getName());
				break;
			}

			new AlertDialog.Builder(this)
			.setTitle(R.string.button_rename)
			.setView(layout)
			.setPositiveButton(R.string.button_ok,
					new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog,
						int which) {
					String newName = name.getEditableText().toString().trim();
					// A name that is blank after trimming is ignored and nothing is saved.
					if(!newName.equals("")) {
						switch (listItem.type) {
						case ANNOTATION:
							listItem.annotation.setTitle(newName);
							try {
								Dao<ModelBookAnnotation, Integer> dao =
									EGWApplication.getInstance().mDbHelper.getCachedDao(ModelBookAnnotation.class);
								dao.update(listItem.annotation);
							} catch (SQLException e) {
								e.printStackTrace();
							}
							break;
						case FOLDER:
							listItem.folder.setName(newName);
							try {
								Dao<ModelFolder, Integer> dao =
										EGWApplication.getInstance().mDbHelper.getCachedDao(ModelFolder.class);
								dao.update(listItem.folder);
							} catch (SQLException e) {
								e.printStackTrace();
							}
							break;
						}
						// Redraws from the changed model objects without reloading from the
						// database.
						adapter.notifyDataSetChanged();
					}
				}

			}
			)
			.setNegativeButton(R.string.button_cancel,
					new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog,
						int which) {
					// Do nothing
				}

			}
			)
			.show();

			ret = true;
			break;

		case MENU_MOVE_TO_TOP: 
			if(Type.ANNOTATION.equals(listItem.type)) {
				_setOrder(listItem.annotation.getId(), 0);
			}
			ret = true;
			break;
		case MENU_MOVE_TO_POSITION: 

			inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
			View layoutPos = inflater.inflate(R.layout.dialog_number,
					(ViewGroup) findViewById(R.id.layout_root));
			final EditText namePos = (EditText) layoutPos.findViewById(R.id.number);

			new AlertDialog.Builder(this)
			.setTitle(R.string.menu_move_to_pos)
			.setView(layoutPos)
			.setPositiveButton(R.string.button_ok,
					new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog,
						int which) {
					String position = namePos.getEditableText().toString().trim();
					if(!position.equals("")) {

						int pos;
						try {
							pos = Integer.parseInt(position);
						} catch (NumberFormatException e) {
							// Too many digits for an int: a place past the end, which _setOrder
							// clamps.
							pos = Integer.MAX_VALUE;
						}
						// Turns the 1-based place typed by the user into a 0-based index: 1 moves
						// to the top, and 0 becomes -1, which _setOrder clamps to 0.
						pos--;
						_setOrder(listItem.annotation.getId(), pos);

					}
				}

			}
			)
			.setNegativeButton(R.string.button_cancel,
					new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog,
						int which) {
					// Do nothing
				}

			}
			)
			.show();

			// This runs as soon as the dialog is shown; the reordered list comes from the reload
			// inside _setOrder once OK is pressed.
			adapter.notifyDataSetChanged();
			ret = true;
			break;

		case MENU_MOVE_TO_FOLDER: 


			// Kept in a field because the chosen folder arrives only later, in onActivityResult.
			annotationToMove = listItem.annotation;

			Intent i = new Intent(this, FolderManageChoose.class);
			startActivityForResult(i, 0);

			ret = true;
			break;


		default:
			ret = super.onContextItemSelected(item);
		}
		return ret;
	}

	ModelBookAnnotation annotationToMove;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The request code is not checked; a cancelled chooser or no pending annotation does
		// nothing.
		if(resultCode == RESULT_OK && annotationToMove != null) {

			int folderId = data.getIntExtra(FolderManageChoose.EXTRA_FOLDER_ID, -1);

			// A result without a folder id, or one whose folder no longer exists, leaves the
			// annotation where it is.
			if(folderId > -1) {
				DatabaseHelper dbh = EGWApplication.getInstance().
				mDbHelper;

				ModelFolder folder = ModelFolder.getOne(dbh, folderId);

				if(folder != null) {
					annotationToMove.setFolder(folder);

					// And update
					try {
						Dao<ModelBookAnnotation, Integer> dao =
									EGWApplication.getInstance().mDbHelper.getCachedDao(ModelBookAnnotation.class);
						dao.update(annotationToMove);

						// Reloads only after a successful update, so the moved annotation drops
						// out of this list.
						handleIntent(getIntent());
					} catch (SQLException e) {
						e.printStackTrace();
					}
				
				}

			}

		}
	}

	/**
	 * Annotations are soft-deleted by setting their deleted flag, while folders are removed from
	 * the database together with their whole subtree.
	 */
	protected void deleteListItem(StudyCenterListItem item) {
		ListAdapter adapter =
			(ListAdapter) getListAdapter();

		switch(item.type) {
		case ANNOTATION:
			try {
				Dao<ModelBookAnnotation, Integer> dao = mDbHelper.getCachedDao(ModelBookAnnotation.class);
				item.annotation.setIsDeleted(true);
				dao.update(item.annotation);
				// ArrayAdapter.remove drops the row from its backing list, which is items, and
				// redraws.
				adapter.remove(item);

				((StudyCenter) getParent()).export();

			} catch (SQLException e) {
				e.printStackTrace();
			}
			break;
		case FOLDER:

			recursiveDeleteFolder(item.folder);
			adapter.remove(item);
			// The annotations below are numbered after the folders that remain.
			folders.remove(item.folder);

			break;
		}

	}

	/**
	 * The folder row is deleted before its children are read; the child query uses the id still
	 * held by the in-memory object.
	 */
	private void recursiveDeleteFolder(ModelFolder folder) {



		deleteFolder(folder);


		List<ModelFolder> subFolders = ModelFolder.getAllWhereParentId(mDbHelper,folder.getId());
		for(ModelFolder subFolder: subFolders) {
			recursiveDeleteFolder(subFolder);
		}


	}

	private void deleteFolder(ModelFolder folder) {
		try {

			Dao<ModelBookAnnotation, Integer> daoAnnotation =
				mDbHelper.getCachedDao(ModelBookAnnotation.class);

			// Passes null for the item id instead of the preference value the list screens use.
			List<ModelBookAnnotation> annotations = ModelBookAnnotation.getAllWhereFolderIdAndItemId(mDbHelper, folder.getId(), null);
			for(ModelBookAnnotation annotation: annotations) {
				annotation.setIsDeleted(true);
				daoAnnotation.update(annotation);
			}

			Dao<ModelFolder, Integer> daoFolder = mDbHelper.getCachedDao(ModelFolder.class);
			// The folder row itself is deleted outright, unlike its annotations.
			daoFolder.delete(folder);


		} catch (SQLException e) {
			// An SQLException is only printed, so recursiveDeleteFolder still goes on to this
			// folder's subfolders.
			e.printStackTrace();
		}
	}


	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		StudyCenterListItem item = (StudyCenterListItem) l.getItemAtPosition(position);
		switch(item.type) {
		case ANNOTATION: onListItemClickAnnotation(l, v, position, id, item.annotation); break;
		case FOLDER: onListItemClickFolder(l, v, position, id, item.folder); break;
		default: Log.w(TAG, "The item type didn't match a valid type. " +
				"type: " + item.type); break;
		}
	}

	/**
	 * Does nothing when the annotation's download item is not found in the external database.
	 */
	private void onListItemClickAnnotation (ListView l, View v, int position, long id, ModelBookAnnotation annotation) {
		final ModelExtDownloadItem downloadItem =
			ModelExtDownloadItem.getOneWhereUniqueId(EGWApplication.getInstance().mDbHelperExt,
					annotation.getDownloadItemUniqueId());

		if(downloadItem != null) {

			// Collects this list's annotation ids in display order, and offset, the tapped one's
			// index among annotations only. Example: rows [folder, 5, 7, 9], tapping 7 gives ids
			// [5,7,9] and offset 1.
			ArrayList<Integer> ids = new ArrayList<Integer>();
			int offset = 0;
			int i=0;
			for(StudyCenterListItem item: items) {
				if(item.type.equals(Type.ANNOTATION)) {
					ids.add(item.annotation.getId());
					// The offset == 0 test keeps the first match; a match at index 0 leaves it 0
					// anyway.
					if(offset == 0
							&& item.annotation.getId() == annotation.getId()) {
						offset = i;
					}
					i++;
				}
			}

			// show annotation in reader
			Intent intent = new Intent(this, Reading.class);
			// These flags bring an existing Reading instance forward instead of stacking a new
			// one.
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			intent.putExtra(Reading.EXTRA_CHAPTER_ID, annotation.getBookChapterId());
			intent.putExtra(Reading.EXTRA_ITEM_ID, downloadItem.getId());
			intent.putExtra(Reading.EXTRA_SEARCH_OFFSET, offset);

			intent.putIntegerArrayListExtra(Reading.EXTRA_ANNOTATION_IDS, ids);
			intent.putExtra(Reading.EXTRA_ANNOTATION_FOLDER_NAME, mFolder.getName());

			startActivity(intent);
		}
	}
	/**
	 * Opens a fresh StudyCenter on the chosen folder, keeping this intent's tab extra, or 0 when
	 * it has none.
	 */
	private void onListItemClickFolder (ListView l, View v, int position, long id, ModelFolder folder) {
		Intent intent = new Intent(this,
				StudyCenter.class);
		intent.putExtra(StudyCenter.EXTRA_FOLDER_ID, folder.getId());
		intent.putExtra(StudyCenter.EXTRA_TAB, getIntent().getIntExtra(
				StudyCenter.EXTRA_TAB, 0));

		startActivity(intent);
	}

}
