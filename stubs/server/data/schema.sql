-- Tables of the backend replacement (H2). Field names are spelt as the app's beans spell them.

CREATE TABLE users (
	id INT AUTO_INCREMENT PRIMARY KEY,
	mobile VARCHAR(20) NOT NULL UNIQUE,
	password VARCHAR(64) NOT NULL,
	token VARCHAR(64),
	name VARCHAR(50) DEFAULT '',
	type VARCHAR(20) NOT NULL,
	companyid VARCHAR(20) DEFAULT '0',
	rangtype VARCHAR(10) DEFAULT '1',
	faceimgurl VARCHAR(300) DEFAULT '',
	uid VARCHAR(50) DEFAULT '',
	xpartsid VARCHAR(50) DEFAULT ''
);

CREATE TABLE cars (
	id INT AUTO_INCREMENT PRIMARY KEY,
	userid INT NOT NULL,
	modelname VARCHAR(100) DEFAULT '',
	defaultimgurl VARCHAR(300) DEFAULT '',
	mileage VARCHAR(20) DEFAULT '',
	aboardtime VARCHAR(20) DEFAULT '',
	carlicence VARCHAR(20) DEFAULT '',
	carframe VARCHAR(50) DEFAULT '',
	engineno VARCHAR(50) DEFAULT '',
	vinno VARCHAR(50) DEFAULT ''
);
