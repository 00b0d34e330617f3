package server;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

/** Shops on the map, my shops, repair demands, chat records and promotions. */
class Demands {
	private static final String SHOP = "c.id AS companyid, c.name AS companyname, c.business, c.address,"
			+ " c.contact AS linkname, c.mobile AS linkmobile, c.defaultimgurl AS imgurl, c.defaultimgurl,"
			+ " c.defaultimgurl AS companyurl, SUBSTRING(c.officehours, 1, 5) AS timestart,"
			+ " SUBSTRING(c.officehours, 7, 5) AS timeend, CAST(c.longitude AS VARCHAR) AS longitude,"
			+ " CAST(c.latitude AS VARCHAR) AS latitude, c.uid AS companyuid, c.latitude AS lat, c.longitude AS lng,"
			+ " CASE WHEN EXISTS (SELECT 1 FROM my_companies m WHERE m.companyid = c.id AND m.userid = ?)"
			+ " THEN '1' ELSE '0' END AS isaddflag";

	static void register(Backend b) {
		b.add("GetCompanyForMap", r -> {
			List<Map<String, Object>> shops = nearby(b, r);
			int limit = r.number("limitcount") > 0 ? r.number("limitcount") : shops.size();
			return Backend.nonEmpty(shops.subList(0, Math.min(limit, shops.size())));
		});
		b.add("GetCompanyByName", r -> {
			if (r.text("companyname").trim().isEmpty()) {
				throw new Backend.Failure(-1, "没有数据");
			}
			return Backend.nonEmpty(b.rows("SELECT " + SHOP + " FROM companies c WHERE c.name LIKE ? ORDER BY c.id",
					r.number("userid"), "%" + r.text("companyname").trim() + "%"));
		});
		b.add("AddMyCompany", r -> {
			Map<String, Object> user = b.user(r);
			Services.company(b, r.number("companyid"));
			if (b.row("SELECT 1 FROM my_companies WHERE userid = ? AND companyid = ?", user.get("id"),
					r.number("companyid")) != null) {
				throw new Backend.Failure(0, "已经添加过该商家");
			}
			b.update("INSERT INTO my_companies (userid, companyid) VALUES (?, ?)", user.get("id"), r.number("companyid"));
			return "添加成功";
		});
		b.add("AddGrabOrder", r -> {
			Map<String, Object> user = b.row("SELECT * FROM users WHERE id = ?", r.number("ycbuserid"));
			if (user == null) {
				throw new Backend.Failure(0, "请先登录");
			}
			if (r.text("msgex").trim().isEmpty() && r.text("voiceurl").isEmpty()) {
				throw new Backend.Failure(0, "消息不能为空");
			}
			List<Map<String, Object>> shops = nearby(b, r);
			if (shops.isEmpty()) {
				throw new Backend.Failure(0, "附近没有商家");
			}
			long id = b.insert("INSERT INTO grab_orders (ycbuserid, companyid, questiontype, msgex, voiceurl, imgurl,"
					+ " address, longitude, latitude) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", user.get("id"),
					shops.get(0).get("companyid"), r.text("questiontype"), r.text("msgex"), r.text("voiceurl"),
					r.text("imgurl"), r.text("address"), r.decimal("longitude"), r.decimal("latitude"));
			b.update("UPDATE grab_orders SET uid = ? WHERE id = ?", "U" + user.get("id")
					+ new SimpleDateFormat("yyyyMMdd").format(new Date()) + String.format("%08d", id), id);
			return Cars.id(id);
		});
		b.add("GetUserGrabOrders", r -> Backend.page(b.rows("SELECT o.id, o.uid, " + Questions.time("o.createtime")
				+ " AS createtime, o.companyid, o.address,"
				+ " c.name AS companyname, o.questiontype AS modelname, o.imgurl, o.voiceurl, o.msgex,"
				+ " c.defaultimgurl AS companyimgurl, o.ycbuserid, u.name AS ycbusername, u.faceimgurl,"
				+ " c.uid AS companyuid, o.questiontype FROM grab_orders o JOIN companies c ON c.id = o.companyid"
				+ " JOIN users u ON u.id = o.ycbuserid WHERE o.ycbuserid = ? ORDER BY o.id DESC",
				b.user(r).get("id")), r));
		b.add("AddCharrecord", r -> {
			b.insert("INSERT INTO charrecords (fromuid, fromid, fromname, touid, toid, toname, type, billtype, billid,"
					+ " msgex, imageurl, voiceurl, carmodellicense) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
					r.text("fromuid"), r.text("fromid"), r.text("fromname"), r.text("touid"), r.text("toid"),
					r.text("toname"), r.text("type"), r.text("billtype"), r.text("billid"), r.text("msgex"),
					r.text("imageurl"), r.text("voiceurl"), r.text("carmodellicense"));
			return "保存成功";
		});
		b.add("GetPromotionInfo", r -> {
			Map<String, Object> promotion = b.row("SELECT p.id, p.title, p.content, " + Questions.time("p.createtime")
					+ " AS createtime, p.companyid, p.url, c.address, c.name AS companyname,"
					+ " CAST(c.longitude AS VARCHAR) AS longitude, CAST(c.latitude AS VARCHAR) AS latitude,"
					+ " c.contact AS linkname, c.mobile AS linkmobile, c.business, p.statusflag, c.latitude AS lat,"
					+ " c.longitude AS lng FROM promotions p JOIN companies c ON c.id = p.companyid WHERE p.id = ?",
					r.number("promotionid"));
			if (promotion == null) {
				throw new Backend.Failure(0, "活动不存在");
			}
			promotion.put("distance", km(r, promotion));
			return promotion;
		});
	}

	/** Kilometres (text, two decimals) from the posted position to the row's lat/lng. */
	static String km(Backend.Request r, Map<String, Object> row) {
		return String.format(java.util.Locale.US, "%.2f", Places.metres(r.decimal("latitude"), r.decimal("longitude"),
				(Double) row.get("lat"), (Double) row.get("lng")) / 1000.0);
	}

	/** Shops within "distance" km of the posted position, nearest first. */
	static List<Map<String, Object>> nearby(Backend b, Backend.Request r) throws SQLException {
		List<Map<String, Object>> shops = b.rows("SELECT " + SHOP + " FROM companies c",
				r.number("userid") != 0 ? r.number("userid") : r.number("ycbuserid"));
		for (Map<String, Object> shop : shops) {
			shop.put("distance", km(r, shop));
		}
		shops.removeIf(s -> Double.parseDouble((String) s.get("distance")) > r.decimal("distance"));
		shops.sort(Comparator.comparingDouble(s -> Double.parseDouble((String) s.get("distance"))));
		return shops;
	}
}
