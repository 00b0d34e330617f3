/*
 * End-to-end Robolectric tests for the question-and-answer screens, each driving real activities
 * against a test server started once for the class and then checking both the views and the rows
 * the server wrote to its database. Each test creates its own users, questions and answers through
 * Support helpers, and logs in again with a user's mobile before steps that must run as that owner
 * or mechanic. Screens fill in asynchronously, so steps poll with Support.waitFor before reading
 * lists or views. The rows, questionScreen and thread helpers shorten the database queries and the
 * activity launches.
 */
package com.car.carhelp.ui.askanswer;

import static com.car.carhelp.Support.later;
import static com.car.carhelp.Support.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.RatingBar;

import com.car.carhelp.Support;
import com.car.carhelp.bean.MyCar;
import com.car.carhelp.bean.User;
import com.car.carhelp.ui.MainActivity;
import com.car.carhelp.ui.MyUserQuestionActivity;
import com.car.carhelp.ui.MyWorkAnswer;
import com.car.carhelp_relse.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class QuestionJobsTest {

	@BeforeClass
	public static void server() throws Exception {
		Support.startServer();
	}

	/**
	 * Runs a parameterised SQL query through Support.query and returns one map per row; the tests
	 * read columns from it by name.
	 */
	private static List<Map<String, Object>> rows(String sql, Object... params) throws Exception {
		return Support.query(sql, params);
	}

	/**
	 * Opens the question detail screen for a question id passed as the string extra id, taken
	 * through the full setup so its views exist on return.
	 */
	private static Activity questionScreen(String id) {
		return Robolectric.buildActivity(AskInfoActivity.class, new Intent().putExtra("id", id)).setup().get();
	}

	@Test
	public void browseTheFeedAndLoadMore() throws Exception {
		User owner = Support.loginOwner();
		// Asks twelve numbered questions so the feed has rows to page through; the wait below
		// expects the last one, number 11, on the first load.
		for (int i = 0; i < 12; i++) {
			Support.ask(owner, "刹车异响问题" + i, null);
		}
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.rb_answer).performClick();
		final ListView feed = (ListView) main.findViewById(R.id.lv_askanswer);
		later(2500);
		Support.waitFor(() -> Support.rowOf(feed, "刹车异响问题11") >= 0);
		// Saves the first page's row count so the wait after loading more can tell that new rows
		// arrived.
		int firstPage = feed.getAdapter().getCount();
		assertEquals(10 + 2, firstPage);

		Support.loadMore(feed);
		later(2500);
		Support.waitFor(() -> feed.getAdapter().getCount() > firstPage);
		// Clicking a feed row must start the question detail screen.
		feed.performItemClick(null, 1, 1);
		Intent opened = shadowOf(main).getNextStartedActivity();
		assertEquals(AskInfoActivity.class.getName(), opened.getComponent().getClassName());
	}

	@Test
	public void searchQuestionsAndClearTheHistory() throws Exception {
		User owner = Support.loginOwner();
		// The nanoTime suffix makes the search word unique, so only this test's question can
		// contain it and the history check cannot match an older search.
		String word = "变速箱" + System.nanoTime();
		Support.ask(owner, "我的" + word + "漏油怎么办", null);
		final FragmentActivity search = Robolectric.buildActivity(AskSoAnswerActivity.class).setup().get();
		type(search, R.id.et_so, word);
		search.findViewById(R.id.tv_so).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		final ListView results = (ListView) search.findViewById(R.id.lv_soso_result);
		Support.waitFor(() -> results.getAdapter().getCount() == 3);
		// Confirms on the server side that exactly one question contains the word.
		assertEquals(1, rows("SELECT 1 FROM questions WHERE content LIKE ?", "%" + word + "%").size());

		// A second search screen reads the saved history, so the word searched above must be
		// listed; clearing it must show the empty placeholder and remove the word.
		Activity again = Robolectric.buildActivity(AskSoAnswerActivity.class).setup().get();
		ListView history = (ListView) again.findViewById(R.id.lv_askso_record);
		assertTrue(Support.rowOf(history, word) >= 0);
		again.findViewById(R.id.rl_clear).performClick();
		assertEquals(View.VISIBLE, again.findViewById(R.id.nothing_data).getVisibility());
		assertEquals(-1, Support.rowOf(history, word));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void askAQuestionWithAPhotoAndTheDefaultCar() throws Exception {
		User owner = Support.loginOwner();
		MyCar car = Support.addCar(owner, "闽D30303");
		// Stores the car's id under the preference key defalut before the ask screen opens; the
		// assertions below expect the saved question to carry that car's model name.
		Support.prefs().edit().putString("defalut", car.id).commit();
		final Activity ask = Robolectric.buildActivity(AskQuestionsActivity.class).setup().get();
		type(ask, R.id.et_ask_content, "发动机故障灯亮了");
		// Opens the upload chooser, feeds in a photo and confirms it, then waits for the picture
		// strip to show before submitting.
		ask.findViewById(R.id.ask_question_uploads).performClick();
		Support.pickPhoto(ask);
		ask.findViewById(R.id.photo_sure).performClick();
		Support.waitFor(() -> ask.findViewById(R.id.pic_bottom).getVisibility() == View.VISIBLE);
		ask.findViewById(R.id.ask_question_complete).performClick();

		Support.waitFor(() -> ask.isFinishing());
		// The saved question is looked up by the owner's numeric id, since this owner has asked
		// nothing else.
		Map<String, Object> question = rows("SELECT * FROM questions WHERE userid = ?", Integer.parseInt(owner.id)).get(0);
		assertEquals("发动机故障灯亮了", question.get("content"));
		assertEquals("大众速腾1.4TSI 自动豪华型", question.get("modelname"));
		assertTrue(String.valueOf(question.get("imgurl")).contains("/upload/"));
		// After posting, the screen must open the new question, passing its database id as the
		// string extra id.
		Intent opened = shadowOf(ask).getNextStartedActivity();
		assertEquals(String.valueOf(question.get("id")), opened.getStringExtra("id"));
	}

	@Test
	public void answerAQuestionAsAMechanic() throws Exception {
		String id = Support.ask(Support.loginOwner(), "空调不制冷", null);
		User mechanic = Support.loginMechanic("张师傅");
		final Activity screen = questionScreen(id);
		Support.waitFor(() -> screen.findViewById(R.id.bottom_answer).getVisibility() == View.VISIBLE);
		type(screen, R.id.et_answer, "检查一下冷媒是否不足");
		screen.findViewById(R.id.btn_answer).performClick();

		// Polls the answers table until a row for this question exists, then checks it was stored
		// under the mechanic's id before waiting for the same text in the screen's list.
		Support.waitFor(() -> !rows("SELECT 1 FROM answers WHERE questionid = ?", Integer.parseInt(id)).isEmpty());
		Map<String, Object> answer = rows("SELECT * FROM answers WHERE questionid = ?", Integer.parseInt(id)).get(0);
		assertEquals(Integer.parseInt(mechanic.id), answer.get("workerid"));
		final ListView list = (ListView) screen.findViewById(R.id.lv_askinfo);
		Support.waitFor(() -> Support.rowOf(list, "检查一下冷媒是否不足") >= 0);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void followUpAndPickTheBestAnswer() throws Exception {
		User owner = Support.loginOwner();
		String id = Support.ask(owner, "方向盘抖动", null);
		User mechanic = Support.loginMechanic("陈师傅");
		String answerId = Support.answer(mechanic, id, "做一下四轮定位");
		// Logs in again with the owner's mobile, since the mechanic login above came later, so the
		// question screen opens as the asker.
		Support.login(owner.mobile, "secret1");
		final Activity screen = questionScreen(id);
		Support.waitFor(() -> screen.findViewById(R.id.bottom_ask_again).getVisibility() == View.VISIBLE);
		type(screen, R.id.et_askagain, "高速时更明显");
		screen.findViewById(R.id.btn_askagain).performClick();
		Support.waitFor(() -> !rows("SELECT 1 FROM appends WHERE questionid = ?", Integer.parseInt(id)).isEmpty());
		Support.waitFor(() -> Support.find(screen.getWindow().getDecorView(), "高速时更明显") != null);
		TextView followUp = (TextView) Support.find(screen.getWindow().getDecorView(), "高速时更明显");
		Support.onScreen(followUp);
		// The follow-up text, once laid out on screen, must fit on a single line.
		assertEquals(1, followUp.getLineCount());

		final ListView list = (ListView) screen.findViewById(R.id.lv_askinfo);
		Support.waitFor(() -> Support.rowOf(list, "做一下四轮定位") >= 0);
		// Builds the answer's row straight from the adapter so its set-best control can be
		// clicked, then confirms the dialog that appears.
		View row = list.getAdapter().getView(Support.rowOf(list, "做一下四轮定位"), null, list);
		row.findViewById(R.id.tv_set_best).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		// Passes once the question's bestid column holds the chosen answer's id.
		Support.waitFor(() -> Integer.valueOf(answerId).equals(
				rows("SELECT bestid FROM questions WHERE id = ?", Integer.parseInt(id)).get(0).get("bestid")));
	}

	@Test
	public void myQuestionsAsACarOwner() throws Exception {
		User owner = Support.loginOwner();
		// One question stays unanswered and one gets an answer, so the list holds one row of each
		// kind to compare.
		Support.ask(owner, "还没有回答的问题", null);
		String id = Support.ask(owner, "机油多久换一次", null);
		Support.answer(Support.loginMechanic("刘师傅"), id, "五千公里");
		Support.login(owner.mobile, "secret1");
		Activity mine = Robolectric.buildActivity(MyUserQuestionActivity.class).setup().get();
		final ListView list = (ListView) mine.findViewById(R.id.lv_answer);
		Support.waitFor(() -> Support.rowOf(list, "共1条回答") >= 0);
		View row = list.getAdapter().getView(Support.rowOf(list, "机油多久换一次"), null, list);
		assertEquals(View.VISIBLE, row.findViewById(R.id.tv_isNewQuestion).getVisibility());
		// Passing the previous row back as the view to reuse checks that the adapter hides the
		// new-answer marker again when a recycled row is bound to the unanswered question.
		row = list.getAdapter().getView(Support.rowOf(list, "还没有回答的问题"), row, list);
		assertEquals(View.GONE, row.findViewById(R.id.tv_isNewQuestion).getVisibility());
		// Clicking the answered question's row must start a screen carrying its id.
		Support.clickRow(list, "机油多久换一次");
		assertEquals(id, shadowOf(mine).getNextStartedActivity().getStringExtra("id"));
	}

	@Test
	public void aMechanicsQuestionsAndAnswersTabs() throws Exception {
		// Builds the mechanic's data: an answer to one owner's question, an answer to a second
		// owner's question that then gets a message posted with contentType 1, an unanswered
		// question of the mechanic's own, and a question of the mechanic's own answered by another
		// mechanic.
		String id = Support.ask(Support.loginOwner(), "轮胎多久换", null);
		User mechanic = Support.loginMechanic("赵师傅");
		String answerId = Support.answer(mechanic, id, "四万公里左右");
		User asker = Support.loginOwner();
		String talked = Support.answer(mechanic, Support.ask(asker, "刹车软", null), "换刹车油");
		Support.post("AddQuestionCommunication", "userId", asker.id, "token", asker.token, "answerId", talked,
				"contentType", 1, "message", "多少钱", "imgUrl", "");
		Support.ask(mechanic, "技师自己的提问", null);
		String answered = Support.ask(mechanic, "技师问的有人答了", null);
		Support.answer(Support.loginMechanic("钱师傅"), answered, "换个滤芯");
		Support.login(mechanic.mobile, "secret1");
		FragmentActivity tabs = Robolectric.buildActivity(MyWorkAnswer.class).setup().get();
		later(2500);
		android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) tabs.findViewById(R.id.vPager);
		// The pager's first page holds the mechanic's own questions and its second page the
		// answers, each in its own lv_answer list.
		final ListView questions = (ListView) pager.getChildAt(0).findViewById(R.id.lv_answer);
		Support.waitFor(() -> Support.rowOf(questions, "技师自己的提问") >= 0);
		View row = questions.getAdapter().getView(Support.rowOf(questions, "技师问的有人答了"), null, questions);
		assertEquals(View.VISIBLE, row.findViewById(R.id.tv_isNewQuestion).getVisibility());
		// Each getView call reuses the previous row, so every check also proves the marker state
		// is reset when a row is rebound to a different item.
		row = questions.getAdapter().getView(Support.rowOf(questions, "技师自己的提问"), row, questions);
		assertEquals(View.GONE, row.findViewById(R.id.tv_isNewQuestion).getVisibility());
		row = questions.getAdapter().getView(Support.rowOf(questions, "技师问的有人答了"), row, questions);
		assertEquals(View.VISIBLE, row.findViewById(R.id.tv_answer_count).getVisibility());

		// Tapping the second tab header must move the pager to page 1.
		tabs.findViewById(R.id.text2).performClick();
		assertEquals(1, pager.getCurrentItem());
		final ListView answers = (ListView) pager.getChildAt(1).findViewById(R.id.lv_answer);
		Support.waitFor(() -> Support.rowOf(answers, "四万公里左右") >= 0 && Support.rowOf(answers, "换刹车油") >= 0);
		row = answers.getAdapter().getView(Support.rowOf(answers, "四万公里左右"), null, answers);
		// The answer with a posted message must show both the dialogue count and the new-message
		// marker, while the same view rebound to the other answer must hide the marker.
		row = answers.getAdapter().getView(Support.rowOf(answers, "换刹车油"), row, answers);
		assertEquals(View.VISIBLE, row.findViewById(R.id.tv_dialog_count).getVisibility());
		assertEquals(View.VISIBLE, row.findViewById(R.id.tv_has_newAnswer).getVisibility());
		row = answers.getAdapter().getView(Support.rowOf(answers, "四万公里左右"), row, answers);
		assertEquals(View.GONE, row.findViewById(R.id.tv_has_newAnswer).getVisibility());
		// Clicking an answer opens the thread screen with the answer id as an int extra, so it is
		// compared as a parsed number.
		answers.performItemClick(null, Support.rowOf(answers, "四万公里左右"), 0);
		Intent thread = shadowOf(tabs).getNextStartedActivity();
		assertEquals(AskWorkerAnswerActivity.class.getName(), thread.getComponent().getClassName());
		assertEquals(Integer.parseInt(answerId), thread.getIntExtra("answerid", 0));
	}

	/**
	 * Launches the answer thread screen with question id, answer id and the asker's id as int
	 * extras named questionid, answerid and useid; ids that are not numeric throw
	 * NumberFormatException here.
	 */
	private static Activity thread(String questionId, String answerId, User asker) {
		Intent intent = new Intent().putExtra("questionid", Integer.parseInt(questionId))
				.putExtra("answerid", Integer.parseInt(answerId)).putExtra("useid", Integer.parseInt(asker.id));
		return Robolectric.buildActivity(AskWorkerAnswerActivity.class, intent).setup().get();
	}

	@Test
	public void talkUnderAnAnswerInTurn() throws Exception {
		User owner = Support.loginOwner();
		String id = Support.ask(owner, "雨刮器不回位", null);
		User mechanic = Support.loginMechanic("孙师傅");
		String answerId = Support.answer(mechanic, id, "可能是电机问题");
		Support.login(owner.mobile, "secret1");
		final Activity asker = thread(id, answerId, owner);
		// The owner's screen sends with the appends button once it is visible; Support.tap is used
		// for it and for the mechanic's send.
		Support.waitFor(() -> asker.findViewById(R.id.btn_appends).getVisibility() == View.VISIBLE);
		type(asker, R.id.et_answer, "需要换电机吗");
		Support.tap(asker.findViewById(R.id.btn_appends));
		// Exactly one communication row must exist after the owner's message, and two after the
		// mechanic's reply.
		Support.waitFor(() -> rows("SELECT 1 FROM communications WHERE answerid = ?", Integer.parseInt(answerId)).size() == 1);

		Support.login(mechanic.mobile, "secret1");
		// The mechanic opens the same thread, still passing the owner as asker, and must not see
		// the comment button.
		final Activity worker = thread(id, answerId, owner);
		final ListView list = (ListView) worker.findViewById(R.id.lv_worker_answer_info);
		Support.waitFor(() -> Support.rowOf(list, "需要换电机吗") >= 0);
		assertEquals(View.GONE, worker.findViewById(R.id.btn_worker_comment).getVisibility());
		type(worker, R.id.et_answer, "先检查保险丝");
		Support.tap(worker.findViewById(R.id.btn_answer));
		Support.waitFor(() -> rows("SELECT 1 FROM communications WHERE answerid = ?", Integer.parseInt(answerId)).size() == 2);
		// Ordered by id, the owner's message is expected with contenttype 1 and the mechanic's
		// reply with 2.
		List<Map<String, Object>> talk = rows("SELECT contenttype FROM communications WHERE answerid = ? ORDER BY id",
				Integer.parseInt(answerId));
		assertEquals(1, talk.get(0).get("contenttype"));
		assertEquals(2, talk.get(1).get("contenttype"));
	}

	@Test
	public void rateAMechanicsAnswerOnce() throws Exception {
		User owner = Support.loginOwner();
		String id = Support.ask(owner, "电瓶没电", null);
		User mechanic = Support.loginMechanic("周师傅");
		String answerId = Support.answer(mechanic, id, "搭电后去检测电瓶");
		Support.login(owner.mobile, "secret1");
		Intent intent = new Intent().putExtra("workerId", mechanic.id).putExtra("answerId", answerId);
		final Activity rate = Robolectric.buildActivity(AskCommentActivity.class, intent).setup().get();
		// After the ask_btn_help click, a rating of 4 on the bar is expected to be stored as a
		// totalrate of 8 with settlestate 1.
		rate.findViewById(R.id.ask_btn_help).performClick();
		((RatingBar) rate.findViewById(R.id.countRate)).setRating(4);
		type(rate, R.id.et_common, "很有帮助");
		rate.findViewById(R.id.ask_comment_submit).performClick();
		Support.waitFor(() -> rate.isFinishing());
		Map<String, Object> comment = rows("SELECT * FROM worker_comments WHERE answerid = ?", Integer.parseInt(answerId)).get(0);
		assertEquals(1, comment.get("settlestate"));
		assertEquals(8, comment.get("totalrate"));

		// A second rating for the same answer must be refused with a toast and leave the single
		// stored row.
		final Activity second = Robolectric.buildActivity(AskCommentActivity.class, intent).setup().get();
		type(second, R.id.et_common, "再评一次");
		second.findViewById(R.id.ask_comment_submit).performClick();
		Support.waitFor(() -> "评价失败".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, rows("SELECT 1 FROM worker_comments WHERE answerid = ?", Integer.parseInt(answerId)).size());
	}

	@Test
	public void aMechanicsProfileWithRatingsAndAnswers() throws Exception {
		User owner = Support.loginOwner();
		String id = Support.ask(owner, "怠速不稳", null);
		User mechanic = Support.loginMechanic("吴师傅");
		String answerId = Support.answer(mechanic, id, "清洗节气门");
		owner = Support.login(owner.mobile, "secret1");
		// Posts a rating with settleState 2 straight to the server so the profile has a comment to
		// list.
		Support.post("AddWorkerComment", "userId", owner.id, "token", owner.token, "answerId", answerId, "workerId",
				mechanic.id, "settleState", 2, "rate", 10, "message", "解决了");
		// With the server stopped, tapping the name on a freshly opened thread, after a short real
		// and delayed wait, must start no activity; the server is then started again.
		Support.serverDown();
		Activity failed = thread(id, answerId, owner);
		Thread.sleep(500);
		later(100);
		failed.findViewById(R.id.ask_worker_answer_name).performClick();
		assertTrue(shadowOf(failed).getNextStartedActivity() == null);
		Support.startServer();
		final Activity thread = thread(id, answerId, owner);
		// Once the name shows, tapping it opens the mechanic's profile, whose ratings list must
		// show the posted message.
		Support.waitFor(() -> "吴师傅".equals(Support.text(thread, R.id.ask_worker_answer_name)));
		thread.findViewById(R.id.ask_worker_answer_name).performClick();
		final Activity profile = Support.startNext(thread);
		Support.waitFor(() -> "吴师傅的评价".equals(Support.text(profile, R.id.tv_workername)));
		final ListView comments = (ListView) profile.findViewById(R.id.lv_usercomment);
		Support.waitFor(() -> Support.rowOf(comments, "解决了") >= 0);
		assertTrue(Support.rowOf(comments, "已解决问题") >= 0);

		final ListView answers = (ListView) profile.findViewById(R.id.lv_workeranswer);
		// The rl_right control switches the profile to its answers list, whose rows open the
		// thread with the owner's id as useid.
		comments.findViewById(R.id.rl_right).performClick();
		later(100);
		assertEquals(View.VISIBLE, answers.getVisibility());
		Support.waitFor(() -> Support.rowOf(answers, "清洗节气门") >= 0);
		answers.performItemClick(null, Support.rowOf(answers, "清洗节气门"), 0);
		Intent next = shadowOf(profile).getNextStartedActivity();
		assertEquals(Integer.parseInt(owner.id), next.getIntExtra("useid", 0));
	}

	@Test
	public void theProfilesRatingsPageOnePageAtATime() throws Exception {
		User owner = Support.loginOwner();
		User mechanic = Support.loginMechanic("冯师傅");
		// Creates 21 answers with one rating each, numbered 0 to 20, so the ratings list is paged.
		for (int i = 0; i < 21; i++) {
			String answerId = Support.answer(mechanic, Support.ask(owner, "问题" + i, null), "回答" + i);
			Support.post("AddWorkerComment", "userId", owner.id, "token", owner.token, "answerId", answerId,
					"workerId", mechanic.id, "settleState", 1, "rate", 6, "message", "评价" + i);
		}
		Intent intent = new Intent().putExtra("workerid", Integer.parseInt(mechanic.id));
		Activity profile = Robolectric.buildActivity(AskWorkerInfosActivity.class, intent).setup().get();
		final ListView comments = (ListView) profile.findViewById(R.id.lv_usercomment);
		// The test expects rating 11 on the first load, rating 1 but not rating 0 after one more
		// page, and rating 0 only after a second.
		Support.waitFor(() -> Support.rowOf(comments, "评价11") >= 0);
		Support.loadMore(comments);
		later(2500);
		Support.waitFor(() -> Support.rowOf(comments, "评价1") >= 0);
		assertEquals(-1, Support.rowOf(comments, "评价0"));

		Support.loadMore(comments);
		later(2500);
		Support.waitFor(() -> Support.rowOf(comments, "评价0") >= 0);
	}

	@Test
	public void emptyQuestionsAndAnswersAreRefused() throws Exception {
		Support.loginOwner();
		Activity ask = Robolectric.buildActivity(AskQuestionsActivity.class).setup().get();
		// Submitting an empty question must show the empty-content toast; the same holds for an
		// empty answer, which must also add no answers row.
		ask.findViewById(R.id.ask_question_complete).performClick();
		assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());

		String id = Support.ask(Support.loginOwner(), "刹车片多久换", null);
		Support.loginMechanic("郑师傅");
		final Activity screen = questionScreen(id);
		Support.waitFor(() -> screen.findViewById(R.id.bottom_answer).getVisibility() == View.VISIBLE);
		screen.findViewById(R.id.btn_answer).performClick();
		assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
		assertTrue(rows("SELECT 1 FROM answers WHERE questionid = ?", Integer.parseInt(id)).isEmpty());
	}
}
