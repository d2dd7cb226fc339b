/*
 * Extends TextEditorActivity, and its init opens the file at the intent's data path in an EditText
 * that starts out read-only. It then colours digits, script keywords and quoted text with
 * foreground spans. A TextWatcher sets isTextChanged on each change. Colouring runs only from
 * init, so text typed later gets no new spans.
 */
package com.ef.azjl.activity;

import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.widget.EditText;

import com.ef.azjl.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ScriptEditorActivity extends TextEditorActivity {

    @Override
    protected void init() {
        filePath = getIntent().getData().getPath();
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setTitle(filePath.substring(filePath.lastIndexOf("/") + 1, filePath.length()));
        mToolbar.setTitleTextColor(0xfff2f2f2);
        setSupportActionBar(mToolbar);
        //noinspection ConstantConditions
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        editor = (EditText) findViewById(R.id.edit_container);
        editor.setText(readText());
        initTextColor();
        editor.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                isTextChanged = true;
            }
        });
        // The listener is kept in keyListener. With null set, the view takes no typed input, and
        // the cursor is hidden.
        keyListener = editor.getKeyListener();
        editor.setKeyListener(null);
        editor.setCursorVisible(false);
        isOnEditState = false;
        isBackPressed = false;
        // The flags are cleared after setText and the colouring, so the loaded text does not count
        // as a change.
        isTextChanged = false;
    }

    private void initTextColor() {
        initTextColor(editor.getText());
    }

    /**
     * Three passes run in order: blue for digits and '.', orange for keywords, ',' and ';', then
     * green. The green pattern matches a quote plus the non-space run after it, a digit, or ".\"".
     * For example, "/system" is matched whole, quotes included, because \S also matches the
     * closing quote.
     */
    private void initTextColor(Editable editable) {
        //foregroundColorSpan
        handlerRegularExpression(
                editable,
                "[0-9]|\\.",
                getResources().getColor(R.color.blue2));


        handlerRegularExpression(
                editable,
                "format|mount|package_extract_dir|symlink|set_perm_recursive|set_perm|run_program|package_extract_file|assert|delete|write_raw_image|unmount|package_extract_dir|show_progress|ui_print|,|;",
                getResources().getColor(R.color.orange));

        handlerRegularExpression(
                editable,
                "[\"](\\S*)|[0-9]|\\.[\"]",
                getResources().getColor(R.color.green));
    }


    /**
     * Every match gets its own span from its start to its end. With SPAN_EXCLUSIVE_EXCLUSIVE, text
     * typed at either edge of a span is not coloured by it.
     */
    private void handlerRegularExpression(Editable editable, String re, int color) {
        Pattern p = Pattern.compile(re);
        Matcher m = p.matcher(editable.toString());
        while (m.find()) {
            editable.setSpan(new ForegroundColorSpan(color), m.start(), m.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }
}
