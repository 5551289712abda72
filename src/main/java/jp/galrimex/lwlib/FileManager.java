/*
 * A list activity for picking an image. Open fills entries and the adapter's names in step, so a
 * tapped row's position indexes the File it shows. A folder row calls Open again; an image row
 * ends the activity. folder keeps the directory on show so that the permission answer can list it
 * again.
 */
package jp.galrimex.lwlib;

import android.Manifest;
import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists the folders and images of external storage, a folder at a time, ".." going up. A tapped
 * image's path returns as extra "Path" with RESULT_OK; back returns nothing.
 */
public class FileManager extends ListActivity
{
	/**
	 * The top of browsing: Open adds no ".." row here, so the user can't go above it.
	 */
	private final File root = Environment.getExternalStorageDirectory();
	private File folder = root;
	private final List<File> entries = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// From API 23 reading needs a runtime grant. The listing below still runs and may come
		// back empty until onRequestPermissionsResult lists again.
		if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, 0);
		}
		Open(root);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Lists again whatever the answer, so a granted read fills the folder that was empty
		// before.
		Open(folder);
	}

	void Open(File dir)
	{
		folder = dir;
		setTitle(dir.getPath());
		entries.clear();
		List<String> names = new ArrayList<>();
		// Every entry added also adds its name, keeping index i of the list equal to
		// entries.get(i).
		if (!dir.equals(root)) {
			entries.add(dir.getParentFile());
			names.add("..");
		}
		// Directories always pass. Files pass on the lowercased whole name, so "Photo.JPG" matches
		// and "notes.txt" does not.
		File[] files = dir.listFiles(file -> file.isDirectory() || file.getName().toLowerCase().matches(".*\\.(jpe?g|png|bmp|gif|webp)"));
		// listFiles returns null when the directory can't be read; the list then holds only "..".
		if (files != null) {
			// Files compare by path name, so folders and images come mixed in name order.
			Arrays.sort(files);
			for (File file : files) {
				entries.add(file);
				// A trailing "/" marks folders, e.g. "Pictures/".
				names.add(file.getName() + (file.isDirectory() ? "/" : ""));
			}
		}
		setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id)
	{
		File file = entries.get(position);
		if (file.isDirectory()) {
			Open(file);
		} else {
			setResult(RESULT_OK, new Intent().putExtra("Path", file.getPath()));
			finish();
		}
	}
}
