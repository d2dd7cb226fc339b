/*
 * Exercises the 更多功能 tab of a loaded ROM project: each test clicks one tool in the gridView_more
 * grid by position and checks the project's files under azjl/project/p and the toast, dialog or
 * editor screen that results. The setup stores the project name in preferences and writes a
 * three-line build.prop before the main activity starts, so the activity loads that project. Most
 * tools open a second screen through next(), and the tests drive that screen's dialogs with press
 * and click.
 */
package com.ef.azjl;

import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.ef.azjl.activity.Activity_zaiTi;
import com.ef.azjl.activity.AppListActivity;
import com.ef.azjl.activity.BuildEditorActivity;
import com.ef.azjl.activity.MainActivity;
import com.ef.azjl.activity.ScriptEditorActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static com.ef.azjl.App.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The 更多功能 tab of a loaded project. */
@RunWith(RobolectricTestRunner.class)
public class MoreTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private MainActivity activity;
    private File rom;

    @Before
    public void openMore() throws Exception {
        // The project name must be committed before start(), because the main activity reads it
        // from the "rom-project" preferences when it opens.
        RuntimeEnvironment.getApplication().getSharedPreferences("rom-project", 0).edit().putString("project", "p").commit();
        File sd = new File(android.os.Environment.getExternalStorageDirectory(), "azjl");
        rom = new File(sd, "project/p");
        // "# top" is a comment line; the build.prop editor lists only the key=value lines, and the
        // optimisation tool appends after all the text.
        write(new File(rom, "system/build.prop"), "# top\nro.a=1\nro.b=2\n");
        activity = start();
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tab_layout);
        // Tab 1 holds the more-functions grid that tool() clicks into.
        tabs.getTabAt(1).select();
        idle();
    }

    private void tool(int position) {
        clickItem((GridView) activity.findViewById(R.id.gridView_more), position);
    }

    @Test
    public void closesBootMusicAndReplacesBootAnimation() throws Exception {
        File music = write(new File(rom, "system/media/bootaudio.mp3"), "mp3");
        tool(0);
        // Tool 0 deletes the boot audio file outright.
        assertFalse(music.exists());
        assertEquals("关闭完成", ShadowToast.getTextOfLatestToast());
        File anim = write(tmp.newFile("anim.zip"), "new animation");
        // The old animation is longer than the new one, so equal content afterwards proves the
        // file was replaced whole and not overwritten in place.
        write(new File(rom, "system/media/bootanimation.zip"), "old animation, longer");
        tool(1);
        pick(activity, anim.getPath());
        assertEquals("new animation", read(new File(rom, "system/media/bootanimation.zip")));
        assertEquals("替换完成", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void buildOptimisationAppendsTheChosenGroups() throws Exception {
        tool(2);
        Activity_zaiTi screen = next(activity, Activity_zaiTi.class);
        ListView groups = (ListView) screen.findViewById(R.id.listView);
        // Only the checked rows are applied; rows 0 and 12 are chosen here.
        groups.setItemChecked(0, true);
        groups.setItemChecked(12, true);
        screen.findViewById(R.id.button).performClick();
        // The chosen groups follow the old text after one blank line: row 0 adds the HOME_APP_ADJ
        // line and row 12 adds the two proximity delay lines.
        assertEquals("# top\nro.a=1\nro.b=2\n\nro.HOME_APP_ADJ=1\nro.lge.proximity.delay=25\nmot.proximity.delay=25\n",
                read(new File(rom, "system/build.prop")));
    }

    @Test
    public void appListDescribesAppsAndDeletesOnlyDeletableOnes() throws Exception {
        File browser = write(new File(rom, "system/app/Browser.apk"), "apk");
        write(new File(rom, "system/app/Phone.apk"), "apk");
        tool(3);
        AppListActivity screen = next(activity, AppListActivity.class);
        ListView list = (ListView) ((android.view.ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        // Both apks in system/app are listed, but the order is not fixed, so each row is
        // identified by its file name.
        assertEquals(2, list.getCount());
        for (int i = 0; i < 2; i++) {
            android.view.View row = list.getAdapter().getView(i, null, list);
            boolean isBrowser = shows(row, "Browser.apk");
            assertTrue(shows(row, isBrowser ? "浏览器" : "电话服务"));
            // Only the browser row shows a delete button; the phone app gets a description but
            // cannot be deleted.
            assertEquals(isBrowser, row.findViewById(R.id.del_apk).getVisibility() == android.view.View.VISIBLE);
            if (isBrowser) {
                row.findViewById(R.id.del_apk).performClick();
                press("删除");
            }
        }
        assertFalse(browser.exists());
        // Deleting removes the file and the row, so the count drops from 2 to 1.
        assertEquals(1, list.getCount());
    }

    @Test
    public void promotionAppsAreAddedToTheRomRemovedAndDeleted() throws Exception {
        File apps = tmp.newFolder("apps");
        // A real apk is needed to fill a list row, so the build's resource package is copied in;
        // cut.apk holds plain text.
        sh("cp target/resources.ap_ '" + apps + "/tg.apk'");
        write(new File(apps, "cut.apk"), "cut short");
        new File(rom, "system/app").mkdirs();
        tool(4);
        Activity_zaiTi screen = next(activity, Activity_zaiTi.class);
        press("设置");
        ((EditText) find(dialog().getWindow().getDecorView(), "")).setText(apps.getPath());
        press("设置");
        ListView list = (ListView) screen.findViewById(R.id.listView4);
        layout(list);
        // Adding copies the apk into system/app after a confirmation, and the row's button then
        // changes to the remove label.
        click(list.getChildAt(0), "添加到ROM");
        press("添加");
        assertTrue(new File(rom, "system/app/tg.apk").exists());
        layout(list);
        assertEquals("从ROM中移除", ((Button) list.getChildAt(0).findViewById(R.id.add_apk)).getText().toString());
        click(list.getChildAt(0), "从ROM中移除");
        press("移除");
        assertFalse(new File(rom, "system/app/tg.apk").exists());
        layout(list);
        assertEquals("添加到ROM", ((Button) list.getChildAt(0).findViewById(R.id.add_apk)).getText().toString());

        // A folder that is gone lists nothing.
        sh("rm -r '" + apps + "'");
        // Reopening the tool after the folder is deleted gives an empty list, not a failure.
        tool(4);
        screen = next(activity, Activity_zaiTi.class);
        assertEquals(0, ((ListView) screen.findViewById(R.id.listView4)).getCount());
    }

    @Test
    public void buildPropEditorEditsAddsDeletesAndSaves() throws Exception {
        write(new File(rom, "system/build.prop"), "# top\nro.a=1\nro.bb=5\nro.b=m=y\n");
        tool(5);
        BuildEditorActivity editor = next(activity, BuildEditorActivity.class);
        RecyclerView list = (RecyclerView) editor.findViewById(R.id.list_info);
        layout(list);
        // The comment line is skipped, so four lines give three entries; ro.b=m=y splits at its
        // first "=", giving the value "m=y".
        assertEquals(3, list.getAdapter().getItemCount());
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        idle();
        EditText value = (EditText) find(dialog().getWindow().getDecorView(), "m=y");
        value.setText("22");
        press("确定");
        // A long click on entry 0 (ro.a) offers deletion.
        list.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        idle();
        press("删除");
        editor.findViewById(R.id.fab).performClick();
        idle();
        ((EditText) dialog().findViewById(R.id.key)).setText("ro.c");
        ((EditText) dialog().findViewById(R.id.value)).setText("3");
        press("添加");
        shadowOf(editor).clickMenuItem(R.id.menu_save);
        idle();
        click(editor.getWindow().getDecorView(), "是");
        // Saving writes only the entries, so "# top" is dropped: ro.a is gone, ro.b is now 22 and
        // ro.c=3 is appended.
        assertEquals("ro.bb=5\nro.b=22\nro.c=3\n", read(new File(rom, "system/build.prop")));

        // A second save keeps the first one's edits; back after an addition offers to save it.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        ((EditText) find(dialog().getWindow().getDecorView(), "5")).setText("6");
        press("确定");
        shadowOf(editor).clickMenuItem(R.id.menu_save);
        idle();
        click(editor.getWindow().getDecorView(), "是");
        editor.findViewById(R.id.fab).performClick();
        idle();
        ((EditText) dialog().findViewById(R.id.key)).setText("ro.d");
        ((EditText) dialog().findViewById(R.id.value)).setText("4");
        press("添加");
        editor.onBackPressed();
        idle();
        // Backing out with an unsaved addition asks first instead of finishing; answering "是"
        // saves, then finishes.
        assertFalse(editor.isFinishing());
        click(editor.getWindow().getDecorView(), "是");
        assertEquals("ro.bb=6\nro.b=22\nro.c=3\nro.d=4\n", read(new File(rom, "system/build.prop")));
        assertTrue(editor.isFinishing());
    }

    @Test
    public void buildPropEditorLeavesWhatItCannotReadOrWrite() throws Exception {
        File prop = new File(rom, "system/build.prop");
        prop.delete();
        tool(5);
        BuildEditorActivity editor = next(activity, BuildEditorActivity.class);
        // With no build.prop to read, the editor finishes at once and toasts the read failure.
        assertTrue(editor.isFinishing());
        assertEquals("读取失败", ShadowToast.getTextOfLatestToast());

        write(prop, "ro.a=1\n");
        tool(5);
        editor = next(activity, BuildEditorActivity.class);
        editor.findViewById(R.id.fab).performClick();
        idle();
        ((EditText) dialog().findViewById(R.id.key)).setText("ro.c");
        ((EditText) dialog().findViewById(R.id.value)).setText("3");
        press("添加");
        // Deleting the whole system folder after loading makes the save's write fail.
        sh("rm -r '" + prop.getParent() + "'");
        shadowOf(editor).clickMenuItem(R.id.menu_save);
        idle();
        click(editor.getWindow().getDecorView(), "是");
        // The failure is shown as text on the editor, with no success message.
        assertTrue(shows(editor, "保存失败"));
        assertFalse(shows(editor, "修改成功"));
    }

    @Test
    public void updaterScriptIsShownReadOnlyAndSavedAfterEditing() throws Exception {
        File script = write(new File(rom, "META-INF/com/google/android/updater-script"), "ui_print(\"hi\");\n");
        tool(8);
        ScriptEditorActivity editor = next(activity, ScriptEditorActivity.class);
        // The file name is shown in the title text, in the colour checked here.
        assertEquals(0xfff2f2f2, ((TextView) find(editor.getWindow().getDecorView(), "updater-script")).getCurrentTextColor());
        EditText text = (EditText) editor.findViewById(R.id.edit_container);
        assertEquals("ui_print(\"hi\");\n", text.getText().toString());
        // The script opens read-only (no key listener) until the edit menu item attaches one.
        assertNull(text.getKeyListener());
        shadowOf(editor).clickMenuItem(R.id.menu_edit);
        assertNotNull(text.getKeyListener());
        text.append("mount(\"system\");\n");
        editor.onBackPressed();
        // Backing out after an edit asks to save, and "是" writes the appended line before
        // finishing.
        press("是");
        assertEquals("ui_print(\"hi\");\nmount(\"system\");\n", read(script));
        assertTrue(editor.isFinishing());
    }
}
