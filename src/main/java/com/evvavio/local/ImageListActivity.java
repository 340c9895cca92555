/*
 * Lists the .jpg files in the configured image folder, newest first, with MediaStore thumbnails;
 * tapping a row opens SavedImageActivity for that file name. onCreate shows a progress dialog and
 * posts refreshFileList to run once the RecyclerView is ready. The worker thread's result reaches
 * the main thread through MyHandler, which appends it to _data, dismisses the dialog and notifies
 * the adapter. The adapter reads _data directly for its count, names and click targets. The
 * handler holds the activity weakly, so a result that arrives after the activity is gone is
 * dropped.
 */
package com.evvavio.local;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evvavio.library.common.LibraryStopAppActivity;
import com.evvavio.library.common.Utils;
import com.evvavio.library.setting.Settings;
import com.evvavio.vigilclientview2.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ImageListActivity extends LibraryStopAppActivity implements View.OnClickListener {
	private MyAdapter _adapter=null;
	/**
	 * Backing list for the adapter; it is only changed in MyHandler.handleMessage on the main
	 * thread.
	 */
	private ArrayList<File> _data = new ArrayList<File>();
	private MyHandler _updateHandler=null;
	private ProgressDialog _progressDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_image_list);
		RecyclerView listView = findViewById(R.id.listView);
		_adapter= new MyAdapter(this);
		listView.setAdapter(_adapter);
		listView.setLayoutManager(new LinearLayoutManager(this));


		// Id 0 selects the branch in handleMessage that loads the list. The handler is created on
		// the main thread, so its messages run there.
		_updateHandler =new MyHandler(this, 0);
		((TextView)findViewById(R.id.tv_title)).setText(R.string.setting_image_path);
		findViewById(R.id.btn_left).setOnClickListener(this);
		// Back can cancel the dialog, but a touch outside it cannot; otherwise it stays up until
		// updateListView runs.
		_progressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.library_waitForLoginDvr), true);
		_progressDialog.setCanceledOnTouchOutside(false);
		_progressDialog.setCancelable(true);

		listView.post(new Runnable() {
			@Override
			public void run() {
				refreshFileList();
			}
		});
	}


	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(id== R.id.btn_left){
			onBackPressed();
		}
	}
	
	/**
	 * Scans on a worker thread into a list of its own and messages it to the handler, which puts it
	 * into _data and notifies the adapter on the main thread. If listFiles returns null, an empty
	 * list is posted.
	 */
	private void refreshFileList(){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				String path = Settings.getInstance().getImagePath();
				File localFileDir= new File(path);
				File[] fileList = localFileDir.listFiles();
				ArrayList<File> found = new ArrayList<File>();
				if(fileList==null)
					fileList = new File[0];
				for(File file:fileList){
					if(file.isDirectory()){
						continue;
					}
					String name = file.getName();
					// The match is case-sensitive on the end of the name, so "A.JPG" is skipped.
					if(name.endsWith("jpg"))
						found.add(file);
				}
				// Newest first
				Collections.sort(found, new Comparator<File>() {

					@Override
					public int compare(File o1, File o2) {
						// Arguments are reversed (o2 before o1), so larger modification times sort
						// first.
						return Long.compare(o2.lastModified(), o1.lastModified());
					}
				});

				// Any message works, because the handler dispatches on its constructor id, not on
				// msg.what; msg.obj carries the list.
				_updateHandler.obtainMessage(0, found).sendToTarget();
			}
		}).start();
	}
	/**
	 * Must run on the main thread, because it touches the dialog and the adapter; MyHandler is
	 * what calls it.
	 */
	private void updateListView(){
		if(this._progressDialog!=null&&this._progressDialog.isShowing()){
			this._progressDialog.dismiss();
		}
		_adapter.notifyDataSetChanged();
	}

	/**
	 * Finds the MediaStore row whose file path equals path and returns its mini thumbnail. If
	 * there is no cursor, no row, or an empty id, it returns the decoded no-image drawable
	 * instead.
	 */
	public Bitmap getThumbnailsFromImageId(ContentResolver cr, String path) {
		final String selection = MediaStore.Images.Media.DATA + " = ?";
		final String[] selectionArgs = new String[]{path};
		final String[] projection = new String[]{MediaStore.Images.Media._ID};
		final String sort = null;
		Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, sort);

		if (cursor == null || cursor.getCount() == 0) {
			if (cursor != null) cursor.close();
			return BitmapFactory.decodeResource(getResources(),R.drawable.library_viewnoimage);
		}

		cursor.moveToFirst();
		// Only the first matching row is used if several share the path.
		String imgid = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media._ID));// _ID
		cursor.close();

		if (imgid == null || imgid.equals("")) {
			return BitmapFactory.decodeResource(getResources(),R.drawable.library_viewnoimage);
		}

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inDither = false;                     // Disable Dithering mode
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;   // Decode color format ARGB_8888

		// A non-numeric id makes parseLong throw, which onBindViewHolder catches by showing the
		// placeholder.
		return MediaStore.Images.Thumbnails.getThumbnail(cr, Long.parseLong(imgid), MediaStore.Images.Thumbnails.MINI_KIND, options);
	}


	/**
	 * The action comes from _id set at construction, not from msg.what. The one-argument
	 * constructor leaves _id at 0, so it selects the same branch.
	 */
	static class MyHandler extends Handler {
		private final WeakReference<ImageListActivity> _outer; 
		private int _id;

		public MyHandler(ImageListActivity outer, int id) {			
			_outer = new WeakReference<ImageListActivity>(outer);
			this._id=id;
		}
		
		public MyHandler(ImageListActivity outer) {			
			_outer = new WeakReference<ImageListActivity>(outer);

		}

		@Override
		public void handleMessage(Message msg) {
			ImageListActivity outer = _outer.get();// Get the outer activity reference
			if (outer != null)  {
				switch (_id){
				case 0:				
					// msg.obj must be the ArrayList<File> that refreshFileList sends. It is
					// appended, not replacing what is already in _data.
					outer._data.addAll((ArrayList<File>) msg.obj);
					outer.updateListView();
					break;
				}				
			}
		}
	}




	private class MyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		private LayoutInflater listContainer;           //视图容器
		
		
		MyAdapter(Context context) {
			listContainer = LayoutInflater.from(context);   //创建视图容器并设置上下文
			
		}

		@Override
		public int getItemViewType(int position) {
			// All rows use one layout, list_item_image.
			return 0;
		}
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View v = listContainer.inflate(R.layout.list_item_image, parent, false);
			return new MyAdapter.ItemViewHolder(v);
		}

		class ItemViewHolder extends RecyclerView.ViewHolder{
			RelativeLayout item;
			TextView file_name;
			ImageView thumbnail;

			ItemViewHolder(View itemView) {
				super(itemView);
				item = itemView.findViewById(R.id.item);
				file_name = itemView.findViewById(R.id.file_name);
				thumbnail = itemView.findViewById(R.id.thumbnail);
			}
		}
		@Override
		public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position) {
			ItemViewHolder holder=(ItemViewHolder) viewHolder;

			holder.item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Ignores a tap that follows the previous one too quickly, so a double tap
					// opens one viewer.
					if (Utils.isFastDoubleClick()) {
						return;
					}
					Intent intent = new Intent();
					intent.setClass(ImageListActivity.this,SavedImageActivity.class);
					Bundle b = new Bundle();
					// The position is read when the row is tapped, not when it is bound, so the
					// correct file opens after rows move. Only the name is passed;
					// SavedImageActivity rebuilds the full path from the settings image path.
					b.putString("fileName",_data.get(viewHolder.getAdapterPosition()).getName());
					intent.putExtras(b);
					ImageListActivity.this.startActivity(intent);
				}
			});
			
			holder.file_name.setText(_data.get(position).getName());
			Bitmap bitmap;
			try {
				// Runs a MediaStore query on the main thread for each bind. On any exception the
				// holder shows the placeholder.
				bitmap = getThumbnailsFromImageId(getContentResolver()
						,Settings.getInstance().getImagePath()+"/"+_data.get(position).getName());
				holder.thumbnail.setImageBitmap(bitmap);
			} catch (Exception e) {
				e.printStackTrace();
				holder.thumbnail.setImageResource(R.drawable.library_viewnoimage);
			}
			
		}

		@Override
		public int getItemCount() {
			// The count follows _data, which is empty until the handler delivers the scan.
			return ImageListActivity.this._data.size();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		
	}	
	
}
