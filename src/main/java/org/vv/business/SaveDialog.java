/*
 * Lets the user browse folders on external storage in a dialog, create new folders, and hand the
 * chosen directory path to a callback. The constructor picks a starting folder and fills the
 * shared files and fileNames arrays through getSDCardDirs. showSaveFileDialog builds the dialog,
 * and its list adapter reads those arrays. Every navigation or folder creation calls
 * getSDCardDirs, updates currentDir and installs a fresh adapter. Saving stores currentDir in the
 * default shared preferences under "currentDir", so the next instance reopens there.
 */
package org.vv.business;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileFilter;

import org.vv.classify.R;

public class SaveDialog {
    Context context;
    LinearLayout llFolderCreate;
    EditText etFolder;
    /**
     * Directory the dialog is currently showing; list navigation and folder creation change it,
     * and Save passes it to the callback.
     */
    String currentDir;
    /**
     * Parallel to fileNames, with the same length and order; getSDCardDirs rebuilds both together,
     * and a list position indexes into both.
     */
    File[] files;
    String[] fileNames;

    /**
     * Chooses the starting folder in this order: the saved preference path, then a folder named
     * after the package under external storage, then the storage root. When nothing was saved, the
     * preference lookup falls back to the cache directory from SDCardHelper. For example, if the
     * saved folder was deleted but the package folder exists, the listing starts in the package
     * folder.
     */
    public SaveDialog(Context context) {
        this.context = context;
        File sdCardDir = Environment.getExternalStorageDirectory();
        File cacheDir = new File(SDCardHelper.getCacheDir(context.getPackageName()));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        currentDir = prefs.getString("currentDir", cacheDir.getAbsolutePath());
        File savedDir = new File(currentDir);
        if (savedDir.exists() && savedDir.isDirectory()) {
            getSDCardDirs(savedDir);
            currentDir = savedDir.getAbsolutePath();
        } else {
            File packageDir = new File(sdCardDir, context.getPackageName());
            if (packageDir.exists() && packageDir.isDirectory()) {
                getSDCardDirs(packageDir);
                currentDir = packageDir.getAbsolutePath();
            } else {
                getSDCardDirs(sdCardDir);
                currentDir = sdCardDir.getAbsolutePath();
            }
        }
    }

    /**
     * Call this only after construction, since the list adapter reads files and fileNames as they
     * were filled there. The callback runs only when Save is pressed; Cancel just dismisses.
     */
    public void showSaveFileDialog(final ISaveDialogCallback saveDialogCallback) {
        final AlertDialog dlg = new AlertDialog.Builder(context).create();
        View view = LayoutInflater.from(context).inflate(R.layout.save_alert, null);
        dlg.setView(view);
        // The dialog is shown before its window is fetched and the layout is set on it again. All
        // later findViewById calls search that window, so the listeners attach to the views placed
        // by setContentView.
        dlg.show();

        final Window window = dlg.getWindow();
        window.setWindowAnimations(R.style.dialog_anim);
        window.setContentView(R.layout.save_alert);

        Button btnCancel = (Button) window.findViewById(R.id.btn_cancel);
        Button btnCreateFolder = (Button) window.findViewById(R.id.btn_create_folder);
        Button btnSave = (Button) window.findViewById(R.id.btn_save);

        //入力フォームのコンテナ
        llFolderCreate = (LinearLayout) window.findViewById(R.id.ll_create_folder);
        // The folder-name input row stays hidden until the create-folder button is pressed.
        llFolderCreate.setVisibility(View.GONE);
        Button btnCreate = (Button) window.findViewById(R.id.btn_create);
        Button btnCreateCancel = (Button) window.findViewById(R.id.btn_create_cancel);
        etFolder = (EditText) window.findViewById(R.id.et_folder_name);

        final ListView lvFolder = (ListView) window.findViewById(R.id.lv_folder);
        final TextView tvPath = (TextView) window.findViewById(R.id.tv_path);
        tvPath.setText(currentDir);

        final IconAdapter adapter = new IconAdapter();
        lvFolder.setAdapter(adapter);

        btnCreate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String dirName = etFolder.getText().toString();
                if (dirName == null || "".equals(dirName)) {
                    Toast.makeText(context, "请输入要创建的文件夹名字", Toast.LENGTH_SHORT).show();
                } else {
                    // The new folder is made directly under currentDir. On success the listing
                    // moves into the new, empty folder, so its list shows only the parent entry.
                    File newFile = new File(currentDir + File.separator + dirName);
                    if (newFile.exists()) {
                        Toast.makeText(context, "同名文件夹已存在", Toast.LENGTH_SHORT).show();
                    } else {
                        if (newFile.mkdir() == true) {
                            currentDir = newFile.getAbsolutePath();//new path
                            tvPath.setText(currentDir);
                            getSDCardDirs(newFile);
                            IconAdapter adapter = new IconAdapter();
                            lvFolder.setAdapter(adapter);
                            Toast.makeText(context, newFile.getAbsolutePath() + " 文件夹创建成功", Toast.LENGTH_SHORT).show();
                            etFolder.setText("");
                            llFolderCreate.setVisibility(View.GONE);
                        } else {
                            Toast.makeText(context, "无法创建文件夹, 请检查是否有权限", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        });

        btnCreateCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                etFolder.setText("");
                etFolder.clearFocus();
                // Hides the soft keyboard that the create-folder button may have opened for the
                // name field.
                InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(etFolder.getWindowToken(), 0);
                llFolderCreate.setVisibility(View.GONE);
            }
        });

        //資料夾リスト選択
        lvFolder.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position lines up with files because the adapter counts and draws from the
                // parallel fileNames array. Position 0 is the parent entry everywhere except the
                // storage root.
                File f = files[position];
                //ファイルではないときのみ次の動作に移る
                if (!f.isFile()) {
                    getSDCardDirs(f);//下階のフォルダと.amrファイルを取得し、filesとfileNamesに割り当てる
                    // Unlike folder creation, this path ends with a separator, so the saved and
                    // returned path can end that way.
                    currentDir = f.getAbsolutePath() + File.separator;//new path
                    tvPath.setText(currentDir); //保存位置の表示（ディレクトリ）
                    IconAdapter adapter = new IconAdapter();//アダプターを生成
                    lvFolder.setAdapter(adapter);
                }
            }
        });

        btnCreateFolder.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                llFolderCreate.setVisibility(View.VISIBLE);
                // Waits 500 ms after showing the input row before focusing the field and
                // requesting the soft keyboard.
                Handler mHandler = new Handler();
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        etFolder.setFocusable(true);
                        etFolder.setFocusableInTouchMode(true);
                        etFolder.requestFocus();
                        InputMethodManager inputManager = (InputMethodManager)etFolder.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.showSoftInput(etFolder, 0);
                    }
                }, 500);
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dlg.dismiss();
            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("currentDir", currentDir);//Save current path
                // commit writes synchronously, so the path is stored before the callback runs. The
                // callback receives the directory, not a file name.
                editor.commit();
                saveDialogCallback.saveFile(currentDir);
                dlg.dismiss();
            }
        });

    }

    //指定ディレクトリ内のフォルダと.amrファイルを一覧し、filesとfileNamesを更新
    private void getSDCardDirs(File file) {
        // Keeps subdirectories and files whose names end in ".amr"; String.endsWith is
        // case-sensitive, so ".AMR" files are left out.
        File[] subDirs = file.listFiles(new FileFilter() {
            public boolean accept(File file) {
                return file.isDirectory() || (file.isFile() && file.getName().endsWith(".amr"));
            }
        });
        // 読み取れないディレクトリでは空として扱う
        if (subDirs == null) {
            subDirs = new File[0];
        }
        // At the external storage root no parent entry is added, so the user can't move above it.
        // The check compares absolute path strings.
        if (file.getAbsolutePath().equals(Environment.getExternalStorageDirectory().getAbsolutePath())) {
            files = subDirs;
            fileNames = new String[subDirs.length];
            for (int i = 0; i < subDirs.length; i++) {
                fileNames[i] = subDirs[i].getName();//現在のディレクトリを用いてfileNamesに値を取得(fileNamesは一つ上の階層を含めず)
            }
        } else {
            // Example: a folder with two subfolders and one .amr file gives arrays of length 4,
            // with the parent at index 0 and the three entries at indexes 1 to 3.
            files = new File[subDirs.length + 1];//後に上層会を加えるために必要
            fileNames = new String[subDirs.length + 1];
            files[0] = file.getParentFile();
            fileNames[0] = "[上层目录]..";
            for (int i = 0; i < subDirs.length; i++) {
                files[i + 1] = subDirs[i];
                fileNames[i + 1] = subDirs[i].getName();//現在のディレクトリを用いてfileNamesに値を取得（上層階を含め）
            }
        }
    }

    /**
     * Draws rows from the outer class's current files and fileNames. Those arrays are replaced
     * rather than changed in place, so a new adapter is set after each listing.
     */
    class IconAdapter extends BaseAdapter {
        LayoutInflater inflater;

        public IconAdapter() {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return fileNames.length;
        }

        @Override
        public Object getItem(int position) {
            return fileNames[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            File file = files[position];
            String fileName = fileNames[position];

            ViewHolder viewHolder;
            // A recycled row carries its ViewHolder as a tag, so findViewById runs only when a row
            // is first inflated.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = inflater.inflate(R.layout.folder_dialog_list_item, null, false);
                viewHolder.tvPath = (TextView) convertView.findViewById(R.id.tv_path);
                viewHolder.ivLogo = (ImageView) convertView.findViewById(R.id.iv_logo);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.tvPath.setText(fileName);
            // Directories, including the parent entry, get the folder icon; everything else is an
            // .amr file and gets the record icon.
            if (file.isDirectory()) {
                viewHolder.ivLogo.setImageResource(R.drawable.folder0);
            } else {
                viewHolder.ivLogo.setImageResource(R.drawable.record_file);
            }
            return convertView;
        }
    }

    /*
     * 内部類
     */
    static class ViewHolder {
        TextView tvPath;
        ImageView ivLogo;
    }

    /**
     * The implementation does the actual saving; it receives the directory from currentDir, which
     * may end with a separator after list navigation.
     */
    public interface ISaveDialogCallback {
        /*
         * ファイル保存
         */
        void saveFile(String paths);
    }
}
