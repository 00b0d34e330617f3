package server;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Questions, answers, follow-ups, the conversation under an answer, and mechanics' ratings. */
class Questions {
	private static final String TIME = "FORMATDATETIME(%s, 'yyyy-MM-dd HH:mm:ss')";

	static String time(String column) {
		return String.format(TIME, column);
	}

	static void register(Backend b) {
		b.add("SearchQuestions", r -> Backend.page(b.rows("SELECT q.id, q.content, " + time("q.createtime")
				+ " AS createtime, u.name AS username, u.mobile, q.userid, u.faceimgurl, q.modelname AS questionlabel,"
				+ " (SELECT COUNT(*) FROM answers a WHERE a.questionid = q.id) AS replyqty,"
				+ " (SELECT COUNT(*) FROM answers a WHERE a.questionid = q.id AND a.workerid = ?) AS hasreply,"
				+ " q.hasnewreply, " + status() + " FROM questions q JOIN users u ON u.id = q.userid"
				+ " WHERE q.content LIKE ? AND (? = 0 OR q.rangtype = ?) ORDER BY q.id DESC",
				r.number("currentUserID"), "%" + r.text("searchContent") + "%", r.number("rangType"),
				r.number("rangType")), r));
		b.add("GetQuestionInfo", r -> {
			Map<String, Object> question = question(b, r.number("questionId"));
			b.update("UPDATE questions SET hasnewreply = 0 WHERE id = ?", question.get("id"));
			Map<String, Object> info = b.row("SELECT q.id, q.userid, u.name AS username, u.mobile, q.modelname,"
					+ " q.content, " + time("q.createtime") + " AS createtime, u.faceimgurl, q.imgurl, q.bestid,"
					+ " CASE WHEN q.bestid > 0 THEN '1' ELSE '0' END AS isbest, " + status()
					+ " FROM questions q JOIN users u ON u.id = q.userid WHERE q.id = ?", question.get("id"));
			info.put("appendquestions", b.rows("SELECT id, content, imgurl, " + time("createtime")
					+ " AS createtime FROM appends WHERE questionid = ? ORDER BY id", question.get("id")));
			info.put("answers", b.rows("SELECT a.id, a.content, " + time("a.createtime") + " AS createtime,"
					+ " a.workerid, u.name AS workername, u.faceimgurl, a.imgurl, u.gradename, u.tempcompanyname,"
					+ " (SELECT COUNT(*) FROM communications c WHERE c.answerid = a.id) AS replyqty,"
					+ " CASE WHEN a.id = ? THEN '1' ELSE '0' END AS isbest FROM answers a"
					+ " JOIN users u ON u.id = a.workerid WHERE a.questionid = ? ORDER BY a.id",
					question.get("bestid"), question.get("id")));
			return info;
		});
		b.add("AddUserQuestion", r -> {
			Map<String, Object> user = b.user(r);
			Map<String, Object> car = b.row("SELECT modelname FROM cars WHERE id = ? AND userid = ?",
					r.number("carId"), user.get("id"));
			long id = b.insert("INSERT INTO questions (userid, modelname, content, imgurl, rangtype)"
					+ " VALUES (?, ?, ?, ?, ?)", user.get("id"), car == null ? "" : car.get("modelname"),
					notEmpty(r.text("message")), r.text("imgUrl"), r.number("rangType"));
			return Cars.id(id);
		});
		b.add("AppendUserQuestion", r -> {
			Map<String, Object> question = question(b, r.number("questionId"));
			if (!question.get("userid").equals(b.user(r).get("id"))) {
				throw new Backend.Failure(0, "只有提问者可以追问");
			}
			b.insert("INSERT INTO appends (questionid, content, imgurl) VALUES (?, ?, ?)", question.get("id"),
					notEmpty(r.text("content")), r.text("imgUrl"));
			return "追问成功";
		});
		b.add("AddUserAnswer", r -> {
			Map<String, Object> user = b.user(r);
			Map<String, Object> question = question(b, r.number("questionId"));
			if (!"Maintenace".equals(user.get("type"))) {
				throw new Backend.Failure(0, "只有技师可以回答");
			}
			b.insert("INSERT INTO answers (questionid, workerid, content, imgurl) VALUES (?, ?, ?, ?)",
					question.get("id"), user.get("id"), notEmpty(r.text("content")), r.text("imgUrl"));
			b.update("UPDATE questions SET hasnewreply = 1 WHERE id = ?", question.get("id"));
			return "回答成功";
		});
		b.add("SetBestAnswer", r -> {
			Map<String, Object> question = question(b, r.number("questionId"));
			if (b.update("UPDATE questions SET bestid = ? WHERE id = ? AND EXISTS (SELECT 1 FROM answers"
					+ " WHERE id = ? AND questionid = ?)", r.number("bestAnswerId"), question.get("id"),
					r.number("bestAnswerId"), question.get("id")) == 0) {
				throw new Backend.Failure(0, "回答不存在");
			}
			return "设置成功";
		});
		b.add("GetUserQuestions", r -> Backend.page(b.rows("SELECT q.id, " + time("q.createtime")
				+ " AS createtime, q.modelname AS questionlabel, q.content, u.name AS username, u.mobile,"
				+ " q.hasnewreply AS hasnewreplay, " + status() + ", (SELECT COUNT(*) FROM answers a"
				+ " WHERE a.questionid = q.id) AS replayqty FROM questions q JOIN users u ON u.id = q.userid"
				+ " WHERE q.userid = ? ORDER BY q.id DESC", b.user(r).get("id")), r));
		b.add("GetUserAnswers", r -> Backend.page(b.rows("SELECT a.questionid, a.id AS answerid,"
				+ " q.content AS askcontent, a.content AS answercontent, " + time("a.createtime") + " AS createtime,"
				+ " (SELECT COUNT(*) FROM communications c WHERE c.answerid = a.id) AS quantity, a.hasnewreply"
				+ " FROM answers a JOIN questions q ON q.id = a.questionid WHERE a.workerid = ? ORDER BY a.id DESC",
				b.user(r).get("id")), r));
		b.add("GetQuestionCommunications", r -> {
			Map<String, Object> answer = answer(b, r.number("answerid"));
			b.update("UPDATE answers SET hasnewreply = 0 WHERE id = ?", answer.get("id"));
			Map<String, Object> thread = b.row("SELECT u.id, u.name, u.faceimgurl, u.gradename,"
					+ " u.technicaltitle AS certification, u.address AS companyaddress,"
					+ " u.tempcompanyname AS companyname, q.modelname FROM answers a JOIN users u ON u.id = a.workerid"
					+ " JOIN questions q ON q.id = a.questionid WHERE a.id = ?", answer.get("id"));
			List<Map<String, Object>> children = new ArrayList<>();
			children.addAll(b.rows("SELECT q.id, q.content, '1' AS contenttype, " + time("q.createtime")
					+ " AS createtime, u.faceimgurl, q.imgurl FROM questions q JOIN users u ON u.id = q.userid"
					+ " WHERE q.id = ?", answer.get("questionid")));
			children.addAll(b.rows("SELECT a.id, a.content, '2' AS contenttype, " + time("a.createtime")
					+ " AS createtime, u.faceimgurl, a.imgurl FROM answers a JOIN users u ON u.id = a.workerid"
					+ " WHERE a.id = ?", answer.get("id")));
			children.addAll(b.rows("SELECT c.id, c.content, c.contenttype, " + time("c.createtime")
					+ " AS createtime, u.faceimgurl, c.imgurl FROM communications c JOIN users u ON u.id = c.userid"
					+ " WHERE c.answerid = ? ORDER BY c.id", answer.get("id")));
			thread.put("children", children);
			return thread;
		});
		b.add("AddQuestionCommunication", r -> {
			Map<String, Object> user = b.user(r);
			Map<String, Object> answer = answer(b, r.number("answerId"));
			Map<String, Object> question = question(b, (Integer) answer.get("questionid"));
			int contentType = user.get("id").equals(question.get("userid")) ? 1
					: user.get("id").equals(answer.get("workerid")) ? 2 : 0;
			if (contentType == 0 || contentType != r.number("contentType")) {
				throw new Backend.Failure(0, "只有提问者和回答的技师可以对话");
			}
			b.insert("INSERT INTO communications (answerid, userid, contenttype, content, imgurl)"
					+ " VALUES (?, ?, ?, ?, ?)", answer.get("id"), user.get("id"), contentType,
					notEmpty(r.text("message")), r.text("imgUrl"));
			if (contentType == 1) {
				b.update("UPDATE answers SET hasnewreply = 1 WHERE id = ?", answer.get("id"));
			} else {
				b.update("UPDATE questions SET hasnewreply = 1 WHERE id = ?", question.get("id"));
			}
			return "发送成功";
		});
		b.add("HasWorkerComment", r -> b.row("SELECT COUNT(*) AS commentcount FROM worker_comments"
				+ " WHERE userid = ? AND answerid = ?", b.user(r).get("id"), r.number("answerId")));
		b.add("AddWorkerComment", r -> {
			Map<String, Object> user = b.user(r);
			Map<String, Object> answer = answer(b, r.number("answerId"));
			if (!user.get("id").equals(question(b, (Integer) answer.get("questionid")).get("userid"))) {
				throw new Backend.Failure(0, "只有提问者可以评价");
			}
			if (b.row("SELECT id FROM worker_comments WHERE userid = ? AND answerid = ?", user.get("id"),
					answer.get("id")) != null) {
				throw new Backend.Failure(0, "您已经评价过了");
			}
			b.insert("INSERT INTO worker_comments (answerid, workerid, userid, settlestate, totalrate, message)"
					+ " VALUES (?, ?, ?, ?, ?, ?)", answer.get("id"), answer.get("workerid"), user.get("id"),
					r.number("settleState"), r.number("rate"), notEmpty(r.text("message")));
			return "评价成功";
		});
		b.add("GetWorker4Comment_Bat1", r -> {
			Map<String, Object> worker = b.row("SELECT u.id, u.name, u.faceimgurl, u.iscertified, u.gradename,"
					+ " u.tempcompanyname, u.tempcompanyname AS companyname, u.address AS companyadress, u.address,"
					+ " u.evaluation, u.technicaltitle,"
					+ " (SELECT COUNT(*) FROM worker_comments c WHERE c.workerid = u.id AND c.settlestate = 2) AS recommend,"
					+ " (SELECT CASE WHEN COUNT(*) = 0 THEN 0 ELSE SUM(CASE WHEN c.totalrate >= 8 THEN 100 ELSE 0 END)"
					+ " / COUNT(*) END FROM worker_comments c WHERE c.workerid = u.id) AS overtop"
					+ " FROM users u WHERE u.id = ? AND u.type = 'Maintenace'", r.number("workerId"));
			if (worker == null) {
				throw new Backend.Failure(0, "技师不存在");
			}
			Map<String, Object> answer = b.row("SELECT a.id FROM answers a JOIN questions q ON q.id = a.questionid"
					+ " WHERE a.workerid = ? AND a.questionid = ? AND q.userid = ?", r.number("workerId"),
					r.number("questionId"), r.number("userId"));
			worker.put("answerid", answer == null ? "" : answer.get("id"));
			return worker;
		});
		b.add("GetWorkerComments", r -> Backend.page(b.rows("SELECT c.id, c.settlestate, u.name, u.mobile,"
				+ " c.message, c.totalrate FROM worker_comments c JOIN users u ON u.id = c.userid"
				+ " WHERE c.workerid = ? ORDER BY c.id DESC", r.number("workerId")), r));
		b.add("GetWorkerAnswers", r -> Backend.page(b.rows("SELECT q.content AS askcontent, a.content AS"
				+ " answercontent, a.id AS answerid, a.questionid, " + time("a.createtime") + " AS createtime,"
				+ " (SELECT COUNT(*) FROM communications c WHERE c.answerid = a.id) AS quantity, a.hasnewreply"
				+ " FROM answers a JOIN questions q ON q.id = a.questionid WHERE a.workerid = ? ORDER BY a.id DESC",
				r.number("workerId")), r));
	}

	/** 0 unanswered, 1 answered, 2 a best answer chosen. */
	private static String status() {
		return "CASE WHEN q.bestid > 0 THEN '2' WHEN EXISTS (SELECT 1 FROM answers a WHERE a.questionid = q.id)"
				+ " THEN '1' ELSE '0' END AS status";
	}

	private static Map<String, Object> question(Backend b, int id) throws SQLException {
		Map<String, Object> question = b.row("SELECT * FROM questions WHERE id = ?", id);
		if (question == null) {
			throw new Backend.Failure(0, "问题不存在");
		}
		return question;
	}

	private static Map<String, Object> answer(Backend b, int id) throws SQLException {
		Map<String, Object> answer = b.row("SELECT * FROM answers WHERE id = ?", id);
		if (answer == null) {
			throw new Backend.Failure(0, "回答不存在");
		}
		return answer;
	}

	static String notEmpty(String text) {
		if (text.trim().isEmpty()) {
			throw new Backend.Failure(0, "内容不能为空");
		}
		return text;
	}
}
