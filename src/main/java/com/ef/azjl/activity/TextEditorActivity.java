/*
 * Abstract base for text editors: onCreate sets the shared layout and then calls init(), where a
 * subclass fills filePath and editor. readText and save move the file's whole content to and from
 * the editor as UTF-8. The menu re-enables typing by restoring keyListener or saves, and a back
 * press or the up arrow asks whether to save only while isTextChanged is true.
 */
package com.ef.azjl.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.method.KeyListener;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import com.ef.azjl.R;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A text file in an EditText. Subclasses set filePath and editor in init(); the menu turns
 * editing on and saves, and a back press offers to save changed text.
 */
public abstract class TextEditorActivity extends AppCompatActivity {
    protected String filePath;
    protected EditText editor;
    /**
     * The edit item puts this back into the editor, so a subclass must store the editor's listener
     * here; a null value leaves the editor unable to take typing.
     */
    protected KeyListener keyListener;
    /**
     * isTextChanged is cleared only by a successful save, and nothing here sets it; the back-press
     * dialog depends on it.
     */
    protected boolean isTextChanged, isOnEditState, isBackPressed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.text_editor);
        // init runs after setContentView, so the subclass can find its views in text_editor.
        init();
    }

    protected abstract void init();

    /**
     * Reads the whole file into memory and decodes it as UTF-8. On failure it shows a toast and
     * returns "", so the caller gets empty text, not an exception.
     */
    protected String readText() {
        try {
            FileInputStream in = new FileInputStream(filePath);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int len; (len = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, len);
            }
            in.close();
            return out.toString("UTF-8");
        } catch (IOException e) {
            Toast.makeText(this, "读取失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
            return "";
        }
    }

    /**
     * Overwrites the whole file with the editor's text as UTF-8. A failure leaves isTextChanged
     * set, so the next back press asks again.
     */
    protected boolean save() {
        try {
            FileOutputStream out = new FileOutputStream(filePath);
            out.write(editor.getText().toString().getBytes("UTF-8"));
            out.close();
            isTextChanged = false;
            Toast.makeText(this, R.string.successfully_modified, Toast.LENGTH_SHORT).show();
            return true;
        } catch (IOException e) {
            Toast.makeText(this, "保存失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.text_editor, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_edit:
                editor.setKeyListener(keyListener);
                editor.setCursorVisible(true);
                isOnEditState = true;
                return true;
            case R.id.menu_save:
                save();
                return true;
            // The up arrow goes through the same unsaved-changes check as the back key.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Unchanged text closes at once, without a dialog.
        if (!isTextChanged) {
            finish();
            return;
        }
        isBackPressed = true;
        new AlertDialog.Builder(this).setMessage(R.string.save_changed)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The editor closes only when the save worked; after a failed save the
                        // user stays in the editor with the text.
                        if (save()) {
                            finish();
                        }
                    }
                })
                .setNegativeButton("不保存", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).show();
    }
}
