/*
 * Search screen for questions that keeps past search keywords in the local SQLite table record and
 * lists the six newest. Searching from the text field, or tapping a past keyword, replaces the
 * ask_record_fl container with a new AskSoResultFragment that receives the keyword under the
 * argument "key". init wires the views, listeners and database handles, then fills the list
 * through refreshListView. Clearing the history deletes the table's rows and refreshes the list
 * the same way.
 */
package com.car.carhelp.ui.askanswer;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.db.SQLiteHelper;

import com.car.carhelp.util.ValidateEditText;
import com.car.carhelp_relse.R;
import com.umeng.analytics.MobclickAgent;

public class AskSoAnswerActivity extends FragmentActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {
	public static final String FRGMT_ARG_KEY = "DETAIL";
	Fragment mFrament;
	private ListView lv_askso_record;
	private RelativeLayout rl_clear;
	private SimpleCursorAdapter mAdapter;
	private SQLiteDatabase dbRead, dbWrite;
	private SQLiteHelper dbHelper;
	private TextView tv_so, nothing_data;
	private EditText et_so;
	private Button askso_btnask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_so_answer);
		init();
	}

	private void init() {
		// 返回Btn
		RelativeLayout rl_back = (RelativeLayout) this
				.findViewById(R.id.rl_back);
		rl_back.setOnClickListener(this);
		// 问答记录LIst
		lv_askso_record = (ListView) this.findViewById(R.id.lv_askso_record);
		lv_askso_record.setOnItemClickListener(this);

		// 查询Btn
		tv_so = (TextView) this.findViewById(R.id.tv_so);
		tv_so.setOnClickListener(this);

		// searchEditText
		et_so = (EditText) this.findViewById(R.id.et_so);

		// 直接提问
		askso_btnask = (Button) this.findViewById(R.id.askso_btnask);
		askso_btnask.setOnClickListener(this);
		// TextView 显示无记录
		View view = getLayoutInflater().inflate(R.layout.ask_sorecord_foot,
				null);
		// The footer is added as non-selectable, so taps on it never reach onItemClick and list
		// positions stay aligned with cursor rows.
		lv_askso_record.addFooterView(view, null, false);
		nothing_data = (TextView) findViewById(R.id.nothing_data);

		// 初始化数据库操作
		dbHelper = new SQLiteHelper(AskSoAnswerActivity.this);// 创建数据库
		dbRead = dbHelper.getReadableDatabase();
		dbWrite = dbHelper.getReadableDatabase();
		// The adapter starts without a cursor; refreshListView supplies one, and each row shows
		// the keywords column in ask_record_keywords.
		mAdapter = new SimpleCursorAdapter(AskSoAnswerActivity.this,
				R.layout.view_ask_soso_record, null, new String[] { "keywords" },
				new int[] { R.id.ask_record_keywords });
		lv_askso_record.setAdapter(mAdapter);
		// 清空缓存
		rl_clear = (RelativeLayout) this.findViewById(R.id.rl_clear);
		rl_clear.setOnClickListener(this);
		// Runs last because it changes rl_clear and nothing_data, which must already be found
		// above.
		refreshListView();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_back:
			// finish only schedules the close, so the keyboard can still be hidden from et_so's
			// window afterwards.
			finish();
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(et_so.getWindowToken(), 0);
			break;
		case R.id.askso_btnask:
			Intent intent = new Intent(AskSoAnswerActivity.this,
					AskQuestionsActivity.class);
			startActivity(intent);
			break;
		case R.id.tv_so:
			if (ValidateEditText.validate(et_so, this)) {
				ContentValues cv = new ContentValues();
				// A keyword is stored only when ishas finds no matching row, so repeating a search
				// does not add a second history entry.
				if (!ishas()) {
					cv.put("keywords", et_so.getText().toString());
					dbWrite.insert("record", null, cv);
				}
				hideKeyBoard();
				mFrament = new AskSoResultFragment();
				Bundle bundle = new Bundle();
				bundle.putString("key", et_so.getText().toString());
				mFrament.setArguments(bundle);
				// Replacing rather than adding keeps one result fragment in ask_record_fl, and
				// each search builds a fresh one with its own keyword.
				getSupportFragmentManager().beginTransaction()
						.replace(R.id.ask_record_fl, mFrament).commit();
			}
			break;
		case R.id.rl_clear:
			dbWrite.delete("record", null, null);
			rl_clear.setVisibility(View.GONE);
			nothing_data.setVisibility(View.VISIBLE);
			refreshListView();
			break;

		default:
			break;
		}
	}

	/**
	 * 隐藏键盘方法
	 */
	private void hideKeyBoard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(et_so.getWindowToken(), 0);
	}

	/**
	 * 刷新ListView
	 */
	private void refreshListView() {
		// Newest first by _id, and the limit "0,6" means offset 0, count 6, so with ids 1 to 10
		// stored only ids 10 down to 5 are shown.
		Cursor mCursor = dbRead.query("record", new String[] { "_id",
				"keywords" }, null, null, null, null, "_id desc", "0,6");
		// An empty result hides the clear button and shows the no-record text, while any rows do
		// the reverse.
		if (mCursor.getCount() == 0) {
			rl_clear.setVisibility(View.GONE);
			nothing_data.setVisibility(View.VISIBLE);
		} else {
			rl_clear.setVisibility(View.VISIBLE);
			nothing_data.setVisibility(View.GONE);
		}
		// changeCursor closes the cursor it replaces, so each refresh releases the previous query.
		mAdapter.changeCursor(mCursor);
	}

	/**
	 * 查询记录中是否已存在此搜索值
	 * 
	 */
	private boolean ishas() {
		// LIKE with the raw text matches equal text, ignoring case for ASCII letters, so "Oil"
		// counts as present when "oil" is stored; a % or _ typed by the user acts as a wildcard.
		Cursor cursor = dbRead.query("record", new String[] { "_id", "keywords" },
				"keywords like ?", new String[] { et_so.getText().toString()  }, null, null,
				"_id desc", "0,6");
		boolean has = cursor.moveToFirst();
		cursor.close();
		return has;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Cursor mCursor = mAdapter.getCursor();
		// The list has no header view, so the click position is used directly as the cursor row.
		mCursor.moveToPosition(position);
		String words = mCursor.getString(mCursor.getColumnIndex("keywords"))
				.trim();
		et_so.setText(words);
		hideKeyBoard();
		mFrament = new AskSoResultFragment();
		Bundle bundle = new Bundle();
		bundle.putString("key", words);
		mFrament.setArguments(bundle);
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.ask_record_fl, mFrament).commit();
	}

	// ==========
	// 信息统计
	// =========
	@Override
	public void onResume() {
		super.onResume();
		// Umeng session tracking is paired, starting here and ending in onPause.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
