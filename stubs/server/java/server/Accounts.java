package server;

import java.util.Map;
import java.util.UUID;

/** Users: registration and login. */
class Accounts {

	static void register(Backend b) {
		b.add("Login", r -> {
			Map<String, Object> user = b.row("SELECT * FROM users WHERE mobile = ? AND password = ?",
					r.text("code"), r.text("password"));
			if (user == null) {
				throw new Backend.Failure(0, "用户名或密码有误");
			}
			String token = UUID.randomUUID().toString();
			b.update("UPDATE users SET token = ? WHERE id = ?", token, user.get("id"));
			return b.row("SELECT id, mobile, token, name, type, companyid, rangtype, faceimgurl, uid, xpartsid"
					+ " FROM users WHERE id = ?", user.get("id"));
		});
		b.add("RegistAppUser", r -> register(b, r, "App"));
	}

	/** A new user; a phone already registered answers -2. */
	static Object register(Backend b, Backend.Request r, String type) throws java.sql.SQLException {
		if (r.text("mobile").isEmpty() || r.text("password").isEmpty()) {
			throw new Backend.Failure(0, "手机号和密码不能为空");
		}
		if (b.row("SELECT id FROM users WHERE mobile = ?", r.text("mobile")) != null) {
			throw new Backend.Failure(-2, "手机号已存在");
		}
		long id = b.insert("INSERT INTO users (mobile, password, type, rangtype) VALUES (?, ?, ?, ?)",
				r.text("mobile"), r.text("password"), type, String.valueOf(r.number("rangType")));
		b.update("UPDATE users SET uid = ?, xpartsid = ? WHERE id = ?", "u" + id, String.valueOf(id), id);
		return "注册成功";
	}
}
