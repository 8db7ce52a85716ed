-- Database of the contest results: the starters write it, DBtoHtml and ResultToMatrix read it.
CREATE DATABASE IF NOT EXISTS cedec2015 DEFAULT CHARACTER SET utf8mb4;
USE cedec2015;

CREATE TABLE IF NOT EXISTS result (
	uid VARCHAR(255) NOT NULL,
	name VARCHAR(255),
	role VARCHAR(32) NOT NULL,
	win INT NOT NULL,
	count INT NOT NULL,
	time DATETIME NOT NULL
);

CREATE TABLE IF NOT EXISTS exception (
	uid VARCHAR(255) NOT NULL,
	name VARCHAR(255),
	exception TEXT,
	detail TEXT,
	time DATETIME NOT NULL
);

CREATE TABLE IF NOT EXISTS classfail (
	uid VARCHAR(255) NOT NULL,
	name VARCHAR(255),
	time DATETIME NOT NULL
);

-- The user that DBConnector uses unless db.user and db.password are given.
CREATE USER IF NOT EXISTS 'milaren'@'localhost' IDENTIFIED BY 'milaren';
GRANT ALL PRIVILEGES ON cedec2015.* TO 'milaren'@'localhost';
FLUSH PRIVILEGES;
