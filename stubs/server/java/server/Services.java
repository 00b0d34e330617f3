package server;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/** Nearby services: classes, places, companies, service items, orders and ratings. */
class Services {
	private static final String ORDER_STATUS = "CASE WHEN o.status = -1 THEN -1"
			+ " WHEN EXISTS (SELECT 1 FROM server_comments c WHERE c.orderid = o.id) THEN 2"
			+ " WHEN o.servertime < CURRENT_TIMESTAMP THEN 1 ELSE 0 END";

	static void register(Backend b) {
		b.add("GetDefaultServerClassify", r -> {
			Map<String, Object> top = b.row("SELECT id, code, name, parentid FROM service_classes WHERE flag = ?",
					r.number("flag"));
			if (top == null) {
				throw new Backend.Failure(-1, "没有数据");
			}
			return top;
		});
		b.add("GetServerClassifies", r -> {
			if (r.number("parentId") != 0) {
				return Backend.nonEmpty(classes(b, r.number("parentId")));
			}
			List<Map<String, Object>> top = Backend.nonEmpty(classes(b, 0));
			// The first entry carries the children of the selected class (or its own).
			int selected = r.number("selectedId") != 0 ? r.number("selectedId") : (Integer) top.get(0).get("id");
			top.get(0).put("children", classes(b, selected));
			return top;
		});
		b.add("GetCounties", r -> Backend.nonEmpty(b.rows("SELECT CAST(code AS VARCHAR) AS code, name FROM counties"
				+ " WHERE cityname LIKE ? ORDER BY code", city(r))));
		b.add("GetServerTerms", r -> terms(b, r, false));
		b.add("GetRescueTerms", r -> terms(b, r, true));
		b.add("GetCompanies", r -> {
			List<Map<String, Object>> companies = b.rows("SELECT id, name, address, business, grade, mobile,"
					+ " defaultimgurl, latitude, longitude FROM companies WHERE cityname LIKE ?"
					+ " AND (? = 0 OR countycode = ?) AND rangtype IN (0, ?)", city(r), r.number("countyCode"),
					r.number("countyCode"), r.number("rangType"));
			Places.distances(companies, r);
			if (r.number("order") == 1) {
				companies.sort(Comparator.comparingLong(c -> Long.parseLong((String) c.get("distance"))));
			} else if (r.number("order") == 2) {
				companies.sort(Comparator.comparingInt(c -> -(Integer) c.get("grade")));
			}
			return Backend.page(companies, r);
		});
		b.add("GetServerTermWithComments", r -> {
			Map<String, Object> term = term(b, r.number("serverTermId"));
			Map<String, Object> order = b.row("SELECT MAX(id) AS id FROM server_orders WHERE userid = ?"
					+ " AND servertermid = ? AND status <> -1", r.number("userId"), term.get("id"));
			term.put("orderid", order.get("id") == null ? "-1" : order.get("id"));
			r.fields.put("pageIndex", "1");
			term.put("children", comments(b, r, "servertermid", (Integer) term.get("id"), "server_comments"));
			return term;
		});
		b.add("GetServerComments", r -> Backend.nonEmpty(comments(b, r, "servertermid", r.number("serverTermId"),
				"server_comments")));
		b.add("GetServerTermInfo", r -> term(b, r.number("serverTermId")));
		b.add("CanServerTerm", r -> {
			Map<String, Object> answer = new java.util.LinkedHashMap<>();
			answer.put("canserver", pending(b, r.number("userId"), r.number("serverTermId")) ? "0" : "1");
			return answer;
		});
		b.add("AddServerTermOrder", r -> {
			Map<String, Object> user = b.user(r);
			term(b, r.number("serverTermId"));
			if (pending(b, user.get("id"), r.number("serverTermId"))) {
				throw new Backend.Failure(-3, "已有未完成的预约");
			}
			Timestamp time;
			try {
				time = new Timestamp(new SimpleDateFormat("yyyy-M-d H:m").parse(r.text("time")).getTime());
			} catch (ParseException e) {
				throw new Backend.Failure(-4, "预约时间有误");
			}
			if (time.getTime() < System.currentTimeMillis()) {
				throw new Backend.Failure(-4, "预约时间有误");
			}
			b.insert("INSERT INTO server_orders (userid, servertermid, carid, servertime, message) VALUES (?, ?, ?, ?, ?)",
					user.get("id"), r.number("serverTermId"), r.number("carId"), time, r.text("message"));
			return "预约成功";
		});
		b.add("HasServerComment", r -> b.row("SELECT COUNT(*) AS commentcount FROM server_comments"
				+ " WHERE userid = ? AND orderid = ?", b.user(r).get("id"), r.number("orderId")));
		b.add("AddServerComment", r -> {
			Map<String, Object> user = b.user(r);
			Map<String, Object> order = b.row("SELECT * FROM server_orders WHERE id = ? AND userid = ?"
					+ " AND servertermid = ? AND status <> -1", r.number("orderId"), user.get("id"),
					r.number("serverTermId"));
			if (order == null) {
				throw new Backend.Failure(0, "必须服务过才能评论");
			}
			if (b.row("SELECT id FROM server_comments WHERE orderid = ?", order.get("id")) != null) {
				throw new Backend.Failure(0, "服务项目已评价过了");
			}
			b.insert("INSERT INTO server_comments (userid, servertermid, orderid, ablityrate, attituderate, message,"
					+ " pleasedstate) VALUES (?, ?, ?, ?, ?, ?, ?)", user.get("id"), order.get("servertermid"),
					order.get("id"), r.number("ablityRate"), r.number("attitudeRate"),
					Questions.notEmpty(r.text("message")), r.number("pleasedState"));
			return "评价成功";
		});
		b.add("GetCompanyWithComments", r -> {
			Map<String, Object> company = company(b, r.number("companyId"));
			r.fields.put("pageIndex", "1");
			company.put("children", comments(b, r, "companyid", (Integer) company.get("id"), "company_comments"));
			return company;
		});
		b.add("GetCompanyComments", r -> Backend.nonEmpty(comments(b, r, "companyid", r.number("companyId"),
				"company_comments")));
		b.add("HasCompanyComment", r -> b.row("SELECT COUNT(*) AS commentcount FROM company_comments"
				+ " WHERE userid = ? AND companyid = ?", b.user(r).get("id"), r.number("companyId")));
		b.add("AddCompanyComment", r -> {
			Map<String, Object> user = b.user(r);
			Map<String, Object> company = company(b, r.number("companyId"));
			if (b.row("SELECT id FROM company_comments WHERE userid = ? AND companyid = ?", user.get("id"),
					company.get("id")) != null) {
				throw new Backend.Failure(0, "维修厂已评价过了");
			}
			b.insert("INSERT INTO company_comments (userid, companyid, ablityrate, attituderate, message, pleasedstate)"
					+ " VALUES (?, ?, ?, ?, ?, ?)", user.get("id"), company.get("id"), r.number("ablityRate"),
					r.number("attitudeRate"), Questions.notEmpty(r.text("message")), r.number("pleasedState"));
			return "评价成功";
		});
		b.add("GetUserServerOrders", r -> Backend.page(b.rows("SELECT o.id, " + Questions.time("o.servertime")
				+ " AS servertime, c.name AS companyname, " + ORDER_STATUS + " AS status, t.name AS servername"
				+ " FROM server_orders o JOIN server_terms t ON t.id = o.servertermid JOIN companies c"
				+ " ON c.id = t.companyid WHERE o.userid = ? ORDER BY o.id DESC", b.user(r).get("id")), r));
		b.add("GetUserServerOrderInfo", r -> {
			Map<String, Object> order = b.row("SELECT o.id, c.address, c.name AS companyname, t.name AS servername,"
					+ " " + Questions.time("o.servertime") + " AS servertime, " + Questions.time("o.createtime")
					+ " AS createtime, " + ORDER_STATUS + " AS status, c.mobile, t.description, t.defaultimgurl,"
					+ " t.price AS servicedprice, t.price AS orderprice, o.servertermid,"
					+ " CONCAT('FW', LPAD(CAST(o.id AS VARCHAR), 8, '0')) AS docno, o.message AS remark"
					+ " FROM server_orders o JOIN server_terms t ON t.id = o.servertermid JOIN companies c"
					+ " ON c.id = t.companyid WHERE o.id = ? AND o.userid = ?", r.number("orderId"),
					b.user(r).get("id"));
			if (order == null) {
				throw new Backend.Failure(0, "订单不存在");
			}
			return order;
		});
		b.add("CancelServerOrder", r -> {
			if (b.update("UPDATE server_orders o SET status = -1, cancelremark = ? WHERE id = ? AND userid = ? AND "
					+ ORDER_STATUS + " = 0", Questions.notEmpty(r.text("remark")), r.number("orderId"),
					b.user(r).get("id")) == 0) {
				throw new Backend.Failure(0, "订单不能取消");
			}
			return "取消成功";
		});
		b.add("GetUserComments", r -> {
			Object user = b.user(r).get("id");
			return Backend.page(b.rows("SELECT type, id, servertermid, termname, message, " + Questions.time("created")
					+ " AS createtime, pleasedstate, settlestate FROM ("
					+ "SELECT '1' AS type, c.id, CAST(c.servertermid AS VARCHAR) AS servertermid, t.name AS termname,"
					+ " c.message, c.createtime AS created, c.pleasedstate, '0' AS settlestate FROM server_comments c"
					+ " JOIN server_terms t ON t.id = c.servertermid WHERE c.userid = ?"
					+ " UNION ALL SELECT '3', w.id, CAST(w.workerid AS VARCHAR), u.name, w.message, w.createtime,"
					+ " CASE WHEN w.totalrate >= 6 THEN 2 ELSE 1 END, '0' FROM worker_comments w"
					+ " JOIN users u ON u.id = w.workerid WHERE w.userid = ?"
					+ " UNION ALL SELECT '4', m.id, CAST(m.companyid AS VARCHAR), p.name, m.message, m.createtime,"
					+ " m.pleasedstate, '0' FROM company_comments m JOIN companies p ON p.id = m.companyid"
					+ " WHERE m.userid = ?) ORDER BY created DESC", user, user, user), r);
		});
	}

	private static String city(Backend.Request r) {
		String city = r.text("cityName").isEmpty() ? "厦门" : r.text("cityName");
		return city.substring(0, Math.min(2, city.length())) + "%";
	}

	private static List<Map<String, Object>> classes(Backend b, int parentId) throws SQLException {
		return b.rows("SELECT CAST(id AS VARCHAR) AS id, code, name, CAST(parentid AS VARCHAR) AS parentid"
				+ " FROM service_classes WHERE parentid = ? ORDER BY flag, id", parentId);
	}

	/** Service items of the class (or its children), the county and the vehicle type, nearest first on request. */
	private static Object terms(Backend b, Backend.Request r, boolean rescue) throws SQLException {
		List<Map<String, Object>> terms = b.rows("SELECT t.id, t.companyid, t.name, c.address, c.mobile, t.price,"
				+ " c.latitude, c.longitude, t.grade, c.name AS companyname FROM server_terms t"
				+ " JOIN companies c ON c.id = t.companyid JOIN service_classes k ON k.id = t.classid"
				+ " WHERE c.cityname LIKE ? AND (? = 0 OR c.countycode = ?) AND t.rangtype IN (0, ?)"
				+ " AND (? = 0 OR t.classid = ? OR k.parentid = ?) AND (k.parentid = 101) = ?", city(r),
				r.number("countyCode"), r.number("countyCode"), r.number("rangType"), r.number("classifyId"),
				r.number("classifyId"), r.number("classifyId"), rescue);
		Places.distances(terms, r);
		if (r.number("order") == 1) {
			terms.sort(Comparator.comparingLong(t -> Long.parseLong((String) t.get("distance"))));
		} else if (r.number("order") == 2) {
			terms.sort(Comparator.comparingDouble(t -> Double.parseDouble((String) t.get("price"))));
		} else if (r.number("order") == 3) {
			terms.sort(Comparator.comparingInt(t -> -(Integer) t.get("grade")));
		}
		return Backend.page(terms, r);
	}

	private static Map<String, Object> term(Backend b, int id) throws SQLException {
		Map<String, Object> term = b.row("SELECT t.id, t.name, c.address, t.description, t.defaultimgurl, c.mobile,"
				+ " t.price, t.companyid, c.name AS companyname FROM server_terms t JOIN companies c"
				+ " ON c.id = t.companyid WHERE t.id = ?", id);
		if (term == null) {
			throw new Backend.Failure(0, "服务项目不存在");
		}
		return term;
	}

	static Map<String, Object> company(Backend b, int id) throws SQLException {
		Map<String, Object> company = b.row("SELECT id, name, address, description, defaultimgurl, mobile, business,"
				+ " officehours FROM companies WHERE id = ?", id);
		if (company == null) {
			throw new Backend.Failure(0, "维修厂不存在");
		}
		return company;
	}

	private static List<Map<String, Object>> comments(Backend b, Backend.Request r, String key, int id, String table)
			throws SQLException {
		List<Map<String, Object>> comments = b.rows("SELECT u.mobile, c.message, c.ablityrate, c.attituderate FROM "
				+ table + " c JOIN users u ON u.id = c.userid WHERE c." + key + " = ? ORDER BY c.id DESC", id);
		int size = r.number("pageSize") > 0 ? r.number("pageSize") : 10;
		int from = (Math.max(r.number("pageIndex"), 1) - 1) * size;
		return comments.subList(Math.min(from, comments.size()), Math.min(from + size, comments.size()));
	}

	/** Whether the user has an order of this item that is neither cancelled nor served yet. */
	private static boolean pending(Backend b, Object userId, int termId) throws SQLException {
		return b.row("SELECT o.id FROM server_orders o WHERE o.userid = ? AND o.servertermid = ? AND " + ORDER_STATUS
				+ " = 0", userId, termId) != null;
	}
}
