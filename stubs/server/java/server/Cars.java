/*
 * Adds the car endpoints to a Backend. Car models are read two levels deep by parent id and
 * rangType, and car parameters are returned with their values; empty lists answer state -1.
 * Changes to an existing car go through ownCar, which fails with state 0 unless the car belongs to
 * the user. AddUserDetailCarInfo replaces a car's details from pipe-separated fields, reading
 * missing trailing entries as empty, and UpdateCarInfo changes only the fields sent non-empty,
 * with a mileage of "0" also left unchanged.
 */
package server;

import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Car models and the users' cars. */
class Cars {

	static void register(Backend b) {
		b.add("GetUserCars", r -> Backend.nonEmpty(b.rows("SELECT id, modelname, defaultimgurl, mileage, aboardtime,"
				+ " carlicence, carframe, engineno, vinno FROM cars WHERE userid = ? ORDER BY id",
				b.user(r).get("id"))));
		b.add("GetCarModels", r -> {
			List<Map<String, Object>> top = models(b, r.number("parentid"), r.number("rangType"));
			for (Map<String, Object> model : top) {
				model.put("children", models(b, (Integer) model.get("id"), r.number("rangType")));
			}
			return Backend.nonEmpty(top);
		});
		b.add("GetCarParameter", r -> {
			List<Map<String, Object>> parameters = b.rows("SELECT id, parametertype,"
					+ " parameterselecttype AS \"Parameterselecttype\", parametername FROM car_parameters"
					+ " WHERE tempaleid = ? ORDER BY id", r.number("tempaleid"));
			for (Map<String, Object> parameter : parameters) {
				parameter.put("children", b.rows("SELECT id, parametervalue FROM car_parameter_values"
						+ " WHERE parameterid = ? ORDER BY id", parameter.get("id")));
			}
			return Backend.nonEmpty(parameters);
		});
		b.add("AddUserBaseCarInfo", r -> {
			Map<String, Object> user = b.user(r);
			if (r.text("carLicence").isEmpty()) {
				throw new Backend.Failure(0, "车牌号不能为空");
			}
			String image = r.text("imageUrl").isEmpty() ? r.text("carimgurl") : r.text("imageUrl");
			long id = b.insert("INSERT INTO cars (userid, modelid, modelname, defaultimgurl, mileage, aboardtime,"
					+ " carlicence, carframe, engineno, rangtype) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
					user.get("id"), r.number("modelId"), r.text("modelName"), image, r.text("mileage"),
					r.text("aboardTime"), r.text("carLicence"), r.text("carFrame"), r.text("engineNo"),
					r.number("rangtype"));
			return id(id);
		});
		b.add("AddUserDetailCarInfo", r -> {
			Map<String, Object> car = ownCar(b, b.user(r), r.number("carinfoid"));
			String[] ids = r.text("parameterid").split("\\|");
			String[] names = r.text("parameter").split("\\|");
			String[] valueIds = r.text("parametervalueid").split("\\|");
			String[] values = r.text("parametervalue").split("\\|");
			b.update("DELETE FROM car_details WHERE carid = ?", car.get("id"));
			for (int i = 0; i < ids.length; i++) {
				if (!ids[i].isEmpty()) {
					b.insert("INSERT INTO car_details (carid, parameterid, parameter, parametervalueid, parametervalue)"
							+ " VALUES (?, ?, ?, ?, ?)", car.get("id"), ids[i], at(names, i), at(valueIds, i),
							at(values, i));
				}
			}
			return id(((Number) car.get("id")).longValue());
		});
		b.add("UpdateCarInfo", r -> {
			Map<String, Object> user = b.row("SELECT * FROM users WHERE id = ?", r.number("userId"));
			if (user == null) {
				throw new Backend.Failure(0, "用户不存在");
			}
			Map<String, Object> car = ownCar(b, user, r.number("carid"));
			// Fields sent empty (or 0) stay as they are.
			String[][] fields = { { "carLicence", "carlicence" }, { "carFrame", "carframe" },
					{ "modelName", "modelname" }, { "aboardTime", "aboardtime" }, { "engineNo", "engineno" },
					{ "defaultimgurl", "defaultimgurl" }, { "mileage", "mileage" } };
			for (String[] field : fields) {
				String value = r.text(field[0]);
				if (!value.isEmpty() && !(field[0].equals("mileage") && value.equals("0"))) {
					b.update("UPDATE cars SET " + field[1] + " = ? WHERE id = ?", value, car.get("id"));
				}
			}
			if (r.number("modelId") != 0) {
				b.update("UPDATE cars SET modelid = ? WHERE id = ?", r.number("modelId"), car.get("id"));
			}
			return "修改成功";
		});
		b.add("EditUserCarMileage", r -> {
			Map<String, Object> car = ownCar(b, b.user(r), r.number("carId"));
			b.update("UPDATE cars SET mileage = ? WHERE id = ?", r.text("mileage"), car.get("id"));
			return "修改成功";
		});
		b.add("DeleteUserCar", r -> {
			Map<String, Object> car = ownCar(b, b.user(r), r.number("carId"));
			b.update("DELETE FROM car_details WHERE carid = ?", car.get("id"));
			b.update("DELETE FROM cars WHERE id = ?", car.get("id"));
			return "删除成功";
		});
	}

	private static List<Map<String, Object>> models(Backend b, int parentId, int rangType) throws SQLException {
		return b.rows("SELECT id, parnetid, tempaleid, name, code, imgurl FROM car_models"
				+ " WHERE parnetid = ? AND rangtype = ? ORDER BY id", parentId, rangType);
	}

	/** The user's car with this id; another user's car or none fails. */
	static Map<String, Object> ownCar(Backend b, Map<String, Object> user, int carId) throws SQLException {
		Map<String, Object> car = b.row("SELECT * FROM cars WHERE id = ? AND userid = ?", carId, user.get("id"));
		if (car == null) {
			throw new Backend.Failure(0, "车辆不存在");
		}
		return car;
	}

	private static String at(String[] values, int i) {
		return i < values.length ? values[i] : "";
	}

	static Map<String, Object> id(long id) {
		Map<String, Object> table = new LinkedHashMap<>();
		table.put("id", id);
		return table;
	}
}
