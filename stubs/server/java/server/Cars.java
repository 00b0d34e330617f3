package server;

/** The users' cars. */
class Cars {

	static void register(Backend b) {
		b.add("GetUserCars", r -> Backend.nonEmpty(b.rows("SELECT id, modelname, defaultimgurl, mileage, aboardtime,"
				+ " carlicence, carframe, engineno, vinno FROM cars WHERE userid = ? ORDER BY id",
				b.user(r).get("id"))));
	}
}
