package server;

import java.util.List;
import java.util.Map;

/** Home page promotions, my shops, messages, password changes and opinions. */
class Home {

	static void register(Backend b) {
		b.add("GetPromotion", r -> {
			List<Map<String, Object>> promotions = b.rows("SELECT p.id, p.title, p.companyid, c.name AS companyname,"
					+ " p.url, " + Questions.time("p.createtime") + " AS createtime, c.defaultimgurl AS companyurl,"
					+ " CASE WHEN m.userid IS NULL THEN '0' ELSE '1' END AS mycompany, c.latitude AS lat,"
					+ " c.longitude AS lng FROM promotions p JOIN companies c ON c.id = p.companyid"
					+ " LEFT JOIN my_companies m ON m.companyid = c.id AND m.userid = ? ORDER BY p.createtime DESC",
					r.number("userid"));
			// Distance 0: the promotions of my shops; otherwise those within that many km.
			if (r.decimal("distance") == 0) {
				promotions.removeIf(p -> !"1".equals(p.get("mycompany")));
			} else {
				promotions.removeIf(p -> Double.parseDouble(Demands.km(r, p)) > r.decimal("distance"));
			}
			int limit = r.number("limitcount") > 0 ? r.number("limitcount") : promotions.size();
			return Backend.page(promotions.subList(0, Math.min(limit, promotions.size())), r);
		});
		b.add("GetMyCompany", r -> Backend.nonEmpty(b.rows("SELECT c.id AS companyid, c.name AS companyname,"
				+ " c.address, c.contact AS linkname, c.business, c.mobile AS linkmobile, c.defaultimgurl AS imgurl,"
				+ " c.defaultimgurl AS companyurl, c.uid AS companyuid, '1' AS isaddflag,"
				+ " CAST(c.longitude AS VARCHAR) AS longitude, CAST(c.latitude AS VARCHAR) AS latitude"
				+ " FROM my_companies m JOIN companies c ON c.id = m.companyid WHERE m.userid = ? ORDER BY m.createtime",
				b.user(r).get("id"))));
		b.add("GetUserMessages", r -> Backend.page(b.rows("SELECT m.id, m.userid, " + Questions.time("m.createtime")
				+ " AS createtime, m.sendfrom, m.messagecontent, m.fromusername, u.name AS tousername"
				+ " FROM messages m JOIN users u ON u.id = ? WHERE m.userid IN (0, u.id) ORDER BY m.createtime DESC",
				b.user(r).get("id")), r));
		b.add("AlterPassword", r -> {
			if (r.text("newPassword").isEmpty()) {
				throw new Backend.Failure(0, "新密码不能为空");
			}
			if (b.update("UPDATE users SET password = ? WHERE mobile = ? AND password = ?", r.text("newPassword"),
					r.text("mobile"), r.text("oldPassword")) == 0) {
				throw new Backend.Failure(0, "旧密码不正确");
			}
			return "修改成功";
		});
		b.add("AddUserOpinion", r -> {
			b.insert("INSERT INTO opinions (userid, message) VALUES (?, ?)", r.number("userId"),
					Questions.notEmpty(r.text("message")));
			return "提交成功";
		});
	}
}
