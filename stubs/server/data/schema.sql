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
	xpartsid VARCHAR(50) DEFAULT '',
	address VARCHAR(200) DEFAULT '',
	email VARCHAR(100) DEFAULT '',
	remark VARCHAR(200) DEFAULT '',
	tempcompanyname VARCHAR(100) DEFAULT '',
	defaultcarid VARCHAR(20) DEFAULT '-1',
	gradename VARCHAR(20) DEFAULT '技术员',
	technicaltitle VARCHAR(50) DEFAULT '',
	iscertified VARCHAR(1) DEFAULT '0',
	evaluation VARCHAR(200) DEFAULT ''
);

-- Verification codes "sent" by SMS (the SMS gateway is not rebuilt: the code is logged).
CREATE TABLE verification_codes (
	mobile VARCHAR(20) PRIMARY KEY,
	code VARCHAR(10) NOT NULL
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
	vinno VARCHAR(50) DEFAULT '',
	modelid INT DEFAULT 0,
	rangtype INT DEFAULT 1
);

-- The car model tree: letter headings (parnetid 0), brands, makers, series, years, models.
CREATE TABLE car_models (
	id INT PRIMARY KEY,
	parnetid INT NOT NULL,
	rangtype INT NOT NULL,
	name VARCHAR(100) NOT NULL,
	code VARCHAR(20) DEFAULT '',
	tempaleid INT DEFAULT 0,
	imgurl VARCHAR(300) DEFAULT ''
);

-- Truck parameters of a template and the values to choose from.
CREATE TABLE car_parameters (
	id INT PRIMARY KEY,
	tempaleid INT NOT NULL,
	parametername VARCHAR(50) NOT NULL,
	parametertype INT DEFAULT 1,
	parameterselecttype INT DEFAULT 1
);

CREATE TABLE car_parameter_values (
	id INT PRIMARY KEY,
	parameterid INT NOT NULL,
	parametervalue VARCHAR(50) NOT NULL
);

-- The parameters chosen for a truck.
CREATE TABLE car_details (
	id INT AUTO_INCREMENT PRIMARY KEY,
	carid INT NOT NULL,
	parameterid VARCHAR(20),
	parameter VARCHAR(50),
	parametervalueid VARCHAR(20),
	parametervalue VARCHAR(50)
);

-- Questions and answers.
CREATE TABLE questions (
	id INT AUTO_INCREMENT PRIMARY KEY,
	userid INT NOT NULL,
	modelname VARCHAR(100) DEFAULT '',
	content VARCHAR(2000) NOT NULL,
	imgurl VARCHAR(1000) DEFAULT '',
	rangtype INT DEFAULT 1,
	bestid INT DEFAULT 0,
	hasnewreply INT DEFAULT 0,
	createtime TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE appends (
	id INT AUTO_INCREMENT PRIMARY KEY,
	questionid INT NOT NULL,
	content VARCHAR(2000) NOT NULL,
	imgurl VARCHAR(1000) DEFAULT '',
	createtime TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE answers (
	id INT AUTO_INCREMENT PRIMARY KEY,
	questionid INT NOT NULL,
	workerid INT NOT NULL,
	content VARCHAR(2000) NOT NULL,
	imgurl VARCHAR(1000) DEFAULT '',
	hasnewreply INT DEFAULT 0,
	createtime TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);

-- The conversation under one answer: contenttype 1 the asker, 2 the mechanic.
CREATE TABLE communications (
	id INT AUTO_INCREMENT PRIMARY KEY,
	answerid INT NOT NULL,
	userid INT NOT NULL,
	contenttype INT NOT NULL,
	content VARCHAR(2000) NOT NULL,
	imgurl VARCHAR(1000) DEFAULT '',
	createtime TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE worker_comments (
	id INT AUTO_INCREMENT PRIMARY KEY,
	answerid INT NOT NULL,
	workerid INT NOT NULL,
	userid INT NOT NULL,
	settlestate INT NOT NULL,
	totalrate INT NOT NULL,
	message VARCHAR(1000) NOT NULL,
	createtime TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);

-- Places, service classes, companies (repair shops) and their service items.
CREATE TABLE counties (
	code INT PRIMARY KEY,
	cityname VARCHAR(20) NOT NULL,
	name VARCHAR(20) NOT NULL
);

CREATE TABLE service_classes (
	id INT PRIMARY KEY,
	parentid INT NOT NULL,
	code VARCHAR(20) DEFAULT '',
	name VARCHAR(50) NOT NULL,
	flag INT DEFAULT 0
);

CREATE TABLE companies (
	id INT PRIMARY KEY,
	name VARCHAR(100) NOT NULL,
	contact VARCHAR(50) DEFAULT '',
	mobile VARCHAR(20) DEFAULT '',
	address VARCHAR(200) DEFAULT '',
	business VARCHAR(200) DEFAULT '',
	officehours VARCHAR(100) DEFAULT '',
	description VARCHAR(500) DEFAULT '',
	defaultimgurl VARCHAR(300) DEFAULT '',
	latitude DOUBLE NOT NULL,
	longitude DOUBLE NOT NULL,
	cityname VARCHAR(20) NOT NULL,
	countycode INT NOT NULL,
	rangtype INT DEFAULT 0,
	grade INT DEFAULT 8,
	uid VARCHAR(50) DEFAULT ''
);

CREATE TABLE server_terms (
	id INT PRIMARY KEY,
	companyid INT NOT NULL,
	classid INT NOT NULL,
	name VARCHAR(100) NOT NULL,
	price VARCHAR(20) NOT NULL,
	description VARCHAR(500) DEFAULT '',
	defaultimgurl VARCHAR(300) DEFAULT '',
	rangtype INT DEFAULT 0,
	grade INT DEFAULT 8
);

-- Service orders (status -1 cancelled; served, evaluated and waiting are worked out) and ratings.
CREATE TABLE server_orders (
	id INT AUTO_INCREMENT PRIMARY KEY,
	userid INT NOT NULL,
	servertermid INT NOT NULL,
	carid INT DEFAULT 0,
	servertime TIMESTAMP NOT NULL,
	message VARCHAR(500) DEFAULT '',
	status INT DEFAULT 0,
	cancelremark VARCHAR(500) DEFAULT '',
	createtime TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE server_comments (
	id INT AUTO_INCREMENT PRIMARY KEY,
	userid INT NOT NULL,
	servertermid INT NOT NULL,
	orderid INT NOT NULL,
	ablityrate INT NOT NULL,
	attituderate INT NOT NULL,
	message VARCHAR(1000) NOT NULL,
	pleasedstate INT NOT NULL,
	createtime TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE company_comments (
	id INT AUTO_INCREMENT PRIMARY KEY,
	userid INT NOT NULL,
	companyid INT NOT NULL,
	ablityrate INT NOT NULL,
	attituderate INT NOT NULL,
	message VARCHAR(1000) NOT NULL,
	pleasedstate INT NOT NULL,
	createtime TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);

-- The shops a user has added to "my shops".
CREATE TABLE my_companies (
	userid INT NOT NULL,
	companyid INT NOT NULL,
	createtime TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
	PRIMARY KEY (userid, companyid)
);

-- Repair demands, each sent to the nearest shop as its order.
CREATE TABLE grab_orders (
	id INT AUTO_INCREMENT PRIMARY KEY,
	uid VARCHAR(40),
	ycbuserid INT NOT NULL,
	companyid INT NOT NULL,
	questiontype VARCHAR(20) DEFAULT '',
	msgex VARCHAR(1000) DEFAULT '',
	voiceurl VARCHAR(300) DEFAULT '',
	imgurl VARCHAR(1000) DEFAULT '',
	address VARCHAR(200) DEFAULT '',
	longitude DOUBLE DEFAULT 0,
	latitude DOUBLE DEFAULT 0,
	createtime TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);

-- Chat messages the app logs.
CREATE TABLE charrecords (
	id INT AUTO_INCREMENT PRIMARY KEY,
	fromuid VARCHAR(50), fromid VARCHAR(20), fromname VARCHAR(50),
	touid VARCHAR(50), toid VARCHAR(20), toname VARCHAR(100),
	type VARCHAR(10), billtype VARCHAR(10), billid VARCHAR(20),
	msgex VARCHAR(1000), imageurl VARCHAR(300), voiceurl VARCHAR(300), carmodellicense VARCHAR(50),
	createtime TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE promotions (
	id INT PRIMARY KEY,
	companyid INT NOT NULL,
	title VARCHAR(200) NOT NULL,
	content VARCHAR(2000) DEFAULT '',
	url VARCHAR(300) DEFAULT '',
	statusflag VARCHAR(5) DEFAULT '1',
	createtime TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);

-- Messages to users (userid 0: to every user) and the users' opinions.
CREATE TABLE messages (
	id INT PRIMARY KEY,
	userid INT NOT NULL,
	sendfrom VARCHAR(50) NOT NULL,
	messagecontent VARCHAR(1000) NOT NULL,
	fromusername VARCHAR(50) DEFAULT '',
	createtime TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE opinions (
	id INT AUTO_INCREMENT PRIMARY KEY,
	userid INT NOT NULL,
	message VARCHAR(2000) NOT NULL,
	createtime TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);
