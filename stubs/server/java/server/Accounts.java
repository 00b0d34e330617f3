/*
 * Adds the user endpoints to a Backend. Login looks the user up by the posted code and password,
 * saves a random token and returns the profile. Registration refuses an empty or already known
 * phone (state -2) and derives uid and xpartsid from the new id. UpdatePassword deletes the
 * matching six-digit code that GetVerificationCode stored and printed, and fails when none
 * matched.
 */
package server;

import java.sql.SQLException;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

/** Users: registration, login, passwords and profiles. */
class Accounts {
	private static final Random random = new Random();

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
		b.add("RegistWorkUser", r -> {
			if (r.text("name").isEmpty() || r.text("companyName").isEmpty() || r.text("address").isEmpty()) {
				throw new Backend.Failure(0, "请填写姓名、就职企业和联系地址");
			}
			Object answer = register(b, r, "Maintenace");
			b.update("UPDATE users SET name = ?, tempcompanyname = ?, address = ? WHERE mobile = ?", r.text("name"),
					r.text("companyName"), r.text("address"), r.text("mobile"));
			return answer;
		});
		b.add("GetVerificationCode", r -> {
			if (b.row("SELECT id FROM users WHERE mobile = ?", r.text("mobile")) == null) {
				throw new Backend.Failure(0, "该手机号未注册");
			}
			String code = String.format("%06d", random.nextInt(1000000));
			b.update("MERGE INTO verification_codes (mobile, code) KEY (mobile) VALUES (?, ?)", r.text("mobile"), code);
			System.out.println("[sms] to " + r.text("mobile") + ": verification code " + code);
			return "验证码已发送";
		});
		b.add("UpdatePassword", r -> {
			if (r.text("newPassword").isEmpty()) {
				throw new Backend.Failure(0, "新密码不能为空");
			}
			if (b.update("DELETE FROM verification_codes WHERE mobile = ? AND code = ?", r.text("mobile"),
					r.text("vcode")) == 0) {
				throw new Backend.Failure(0, "验证码错误");
			}
			b.update("UPDATE users SET password = ? WHERE mobile = ?", r.text("newPassword"), r.text("mobile"));
			return "修改成功";
		});
		b.add("GetUserInfo", r -> {
			Map<String, Object> user = b.row("SELECT id, mobile, defaultcarid, name AS username, address, email,"
					+ " faceimgurl, remark, tempcompanyname FROM users WHERE xpartsid = ? AND mobile = ?",
					r.text("xpartsid"), r.text("mobile"));
			if (user == null) {
				throw new Backend.Failure(0, "用户不存在");
			}
			return user;
		});
		b.add("UpdateUserInfo", r -> {
			Map<String, Object> user = b.user(r);
			if (r.text("username").isEmpty()) {
				throw new Backend.Failure(0, "昵称不能为空");
			}
			b.update("UPDATE users SET name = ?, tempcompanyname = ?, faceimgurl = ?, email = ?, remark = ?,"
					+ " address = ?, defaultcarid = ? WHERE id = ?", r.text("username"), r.text("tempcompanyname"),
					r.text("faceimgurl"), r.text("email"), r.text("remark"), r.text("address"),
					r.text("defaultcarid"), user.get("id"));
			return "修改成功";
		});
	}

	/** A new user of this type; a phone already registered answers -2. */
	static Object register(Backend b, Backend.Request r, String type) throws SQLException {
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
