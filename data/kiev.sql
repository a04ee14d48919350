-- Search database for the bundled Kyiv sample (coordinates match data/kiev.osm).
-- Build: sqlite3 src/main/assets/maps/kiev.smdb < data/kiev.sql
PRAGMA page_size = 1024;
BEGIN TRANSACTION;
CREATE TABLE android_metadata (locale TEXT DEFAULT 'en_US');
INSERT INTO android_metadata VALUES ('en_US');
CREATE TABLE city (id INTEGER, name TEXT NOT NULL, name_en TEXT, name_uk TEXT, longitude REAL, latitude REAL, city_type TEXT);
INSERT INTO city VALUES (1, 'Kyiv', 'Kyiv', 'Київ', 30.52150, 50.44790, 'city');
CREATE TABLE street (id INTEGER, city INTEGER, name TEXT NOT NULL, name_en TEXT, name_uk TEXT, citypart TEXT NOT NULL, longitude REAL, latitude REAL);
INSERT INTO street VALUES
 (1, 1, 'Khreshchatyk', 'Khreshchatyk Street', 'Хрещатик', 'Shevchenkivskyi', 30.52150, 50.44700),
 (2, 1, 'Prorizna', 'Prorizna Street', 'Прорізна', 'Shevchenkivskyi', 30.52000, 50.44800),
 (3, 1, 'Horodetskoho', 'Horodetskoho Street', 'Городецького', 'Pecherskyi', 30.52300, 50.44800);
CREATE TABLE building (id INTEGER, street INTEGER, name TEXT NOT NULL, longitude REAL, latitude REAL);
INSERT INTO building VALUES
 (1, 1, '1', 30.51875, 50.44720),
 (2, 1, '3', 30.52100, 50.44720),
 (3, 1, '5', 30.52400, 50.44720),
 (4, 1, '12A', 30.52175, 50.44680),
 (5, 2, '2', 30.52020, 50.44760),
 (6, 2, '4', 30.52025, 50.44850),
 (7, 2, '6', 30.52020, 50.44890),
 (8, 3, '1', 30.52280, 50.44760),
 (9, 3, '3', 30.52280, 50.44820),
 (10, 3, '5', 30.52280, 50.44880);
CREATE TABLE Types (id INTEGER, nameicon TEXT, ordershow INTEGER, en TEXT, ru TEXT, uk TEXT);
INSERT INTO Types VALUES
 (1, 'poi_cafe', 1, 'Cafes', 'Кафе', 'Кафе'),
 (2, 'poi_pharmacy', 2, 'Pharmacies', 'Аптеки', 'Аптеки');
CREATE TABLE poitype (typeid INTEGER, tagvalue TEXT, en TEXT NOT NULL, ru TEXT, uk TEXT);
INSERT INTO poitype VALUES
 (1, 'cafe', 'Cafe', 'Кафе', 'Кафе'),
 (2, 'pharmacy', 'Pharmacy', 'Аптека', 'Аптека');
CREATE TABLE Poi (id INTEGER, name TEXT NOT NULL, typeid INTEGER, subtype TEXT, Latitude REAL, Longitude REAL);
INSERT INTO Poi VALUES
 (1, 'Kava na Khreshchatyku', 1, 'cafe', 50.44690, 30.51950),
 (2, 'Prorizna Coffee', 1, 'cafe', 50.44830, 30.51985),
 (3, 'Cafe Horodetskyi', 1, 'cafe', 50.44850, 30.52315),
 (4, 'Apteka No 1', 2, 'pharmacy', 50.44715, 30.52250),
 (5, 'Apteka Prorizna', 2, 'pharmacy', 50.44780, 30.51985),
 (6, 'Apteka Horodetskoho', 2, 'pharmacy', 50.44900, 30.52315);
COMMIT;
