-- Part of the local stand-in for the SDK's servers (stubs/server): the sample site's map database.
-- Built into mapdata/ralnono.db (SQLite) when the stand-in server starts; read by map/database/MapDBHelper.
--
-- Units: positions (P) are metres in the floor's own frame, x to the right, y downwards; the building is
-- 12 m x 8 m on both floors. World units (W, the 256 x 256 square of zoom 0) = P / scale.
-- Map 1 (scale 0.05): W 240 x 160. Map 2 (scale 0.1): W 120 x 80. Map 3 is a debug map (isDebugMap = 1).
-- Zoom rows are inclusive tile indices: tile = floor(W * 2^level / 256).

CREATE TABLE Site (
  id INTEGER PRIMARY KEY,
  name TEXT,
  mapRootId INTEGER
);
INSERT INTO Site (id, name, mapRootId) VALUES (1001, 'Sample site', 1);

CREATE TABLE Map (
  id INTEGER PRIMARY KEY,
  dispName TEXT,
  isDebugMap INTEGER,
  sortIndex INTEGER,
  scale REAL,
  displayBackgroundTile INTEGER,
  isMapSlideActive INTEGER,
  isOriented INTEGER,
  azimuth REAL,
  isGeoref INTEGER,
  h11 REAL, h12 REAL, h21 REAL, h22 REAL, off1 REAL, off2 REAL,
  mapTypeId INTEGER,
  floor INTEGER,
  floorName TEXT,
  extra1 TEXT, extra2 TEXT, extra3 TEXT,
  fExtra1 REAL,
  backgroundColor TEXT,
  zoneBorderColor TEXT,
  defaultZoomLevel INTEGER,
  startViewMode INTEGER,           -- 1 fit to screen, 2 start position
  startViewPositionX REAL,
  startViewPositionY REAL,
  dispExtra1 TEXT, dispExtra2 TEXT, dispExtra3 TEXT,
  dispFExtra1 REAL
);
-- Ground floor: slide (fling) active, background colour, georeferenced (lat = off1 + h12*y, lon = off2 + h21*x).
INSERT INTO Map VALUES (1, 'Ground floor', 0, 1, 0.05, 1, 1, 0, 0.0,
  1, 0.0, -0.000009, 0.0000137, 0.0, 48.8566, 2.3522,
  1, 0, 'Level 0', 'ground', '3;1.5', '', 3.0,
  '#E8E4D8', '#3366CC', 1, 1, 6.0, 4.0,
  'Entrance level', 'open 8-20', '', 1.0);
-- First floor: oriented (azimuth 30 degrees), no slide, default background, starts at a position.
INSERT INTO Map VALUES (2, 'First floor', 0, 2, 0.1, 1, 0, 1, 30.0,
  0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0,
  1, 1, 'Level 1', 'first', '3.5;2', '', 3.5,
  NULL, '#AA5500', 2, 2, 6.0, 4.0,
  'Offices', 'staff only', '', 2.0);
-- Debug map: listed by MapDBHelper.getMaps(true) only.
INSERT INTO Map VALUES (3, 'Survey (debug)', 1, 3, 0.05, 0, 0, 0, 0.0,
  0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0,
  2, 0, 'Level 0', 'survey', '', '', 3.0,
  '', '', 0, 1, 6.0, 4.0,
  'Survey', '', '', 0.0);

CREATE TABLE Zoom (
  mapId INTEGER,
  level INTEGER,
  "left" INTEGER,
  "top" INTEGER,
  "right" INTEGER,
  "bottom" INTEGER,
  PRIMARY KEY (mapId, level)
);
INSERT INTO Zoom VALUES (1, 0, 0, 0, 0, 0);
INSERT INTO Zoom VALUES (1, 1, 0, 0, 1, 1);
INSERT INTO Zoom VALUES (1, 2, 0, 0, 3, 2);
INSERT INTO Zoom VALUES (2, 0, 0, 0, 0, 0);
INSERT INTO Zoom VALUES (2, 1, 0, 0, 0, 0);
INSERT INTO Zoom VALUES (2, 2, 0, 0, 1, 1);
INSERT INTO Zoom VALUES (2, 3, 0, 0, 3, 2);
INSERT INTO Zoom VALUES (3, 0, 0, 0, 0, 0);

-- Zone <-> internal POI (a POI may sit in several zones).
CREATE TABLE ZonePoi (
  idPoi INTEGER,
  idZone INTEGER,
  mapId INTEGER,
  dispLabel TEXT,
  offsetX REAL, offsetY REAL,
  posX REAL, posY REAL,
  extra1 TEXT, extra2 TEXT, extra3 TEXT,
  fExtra1 REAL
);
INSERT INTO ZonePoi VALUES (1, 102, 1, 'Coffee machine', 0.0, -0.5, 8.0, 1.5, 'drinks', '', '', 1.0);
INSERT INTO ZonePoi VALUES (2, 102, 1, 'Cash desk', 0.5, 0.0, 10.5, 3.0, 'payment', '', '', NULL);
INSERT INTO ZonePoi VALUES (2, 103, 1, 'Cash desk', 0.0, 0.0, 5.5, 6.5, 'payment', '', '', NULL);
INSERT INTO ZonePoi VALUES (3, 201, 2, 'Projector', 0.0, 0.0, 2.75, 2.0, 'equipment', '', '', 2.0);
INSERT INTO ZonePoi VALUES (4, 203, 2, 'Shelf A', -0.5, 0.0, 2.0, 6.0, 'books', '', '', NULL);
INSERT INTO ZonePoi VALUES (5, 203, 2, 'Shelf B', 0.5, 0.0, 6.0, 6.0, 'books', '', '', NULL);

-- Zone <-> external POI (ids are text).
CREATE TABLE ExternalZonePoi (
  idPoi TEXT,
  idZone INTEGER,
  mapId INTEGER,
  dispLabel TEXT,
  offsetX REAL, offsetY REAL,
  posX REAL, posY REAL,
  extra1 TEXT, extra2 TEXT, extra3 TEXT,
  fExtra1 REAL
);
INSERT INTO ExternalZonePoi VALUES ('EXT-CAFE', 102, 1, 'Cafe (catalogue)', 0.0, 0.0, 9.0, 2.25, 'catalogue', '', '', NULL);
INSERT INTO ExternalZonePoi VALUES ('EXT-SHOP', 103, 1, 'Shop (catalogue)', 0.0, 0.0, 4.0, 5.9, 'catalogue', '', '', NULL);
INSERT INTO ExternalZonePoi VALUES ('EXT-LIBRARY', 203, 2, 'Library (catalogue)', 0.0, 0.0, 4.1, 5.9, 'catalogue', '', '', NULL);
INSERT INTO ExternalZonePoi VALUES ('EXT-STAIRS', 104, 1, 'Stairs', 0.0, 0.0, 10.5, 6.25, 'access', '', '', NULL);
INSERT INTO ExternalZonePoi VALUES ('EXT-STAIRS', 204, 2, 'Stairs', 0.0, 0.0, 10.5, 6.25, 'access', '', '', NULL);

-- Zone <-> category (a category may cover several zones).
CREATE TABLE ZoneCategory (
  idCategory INTEGER,
  idZone INTEGER,
  mapId INTEGER,
  dispLabel TEXT,
  offsetX REAL, offsetY REAL,
  posX REAL, posY REAL,
  extra1 TEXT, extra2 TEXT, extra3 TEXT,
  fExtra1 REAL
);
INSERT INTO ZoneCategory VALUES (10, 102, 1, 'Food', 0.0, 0.0, 9.0, 2.25, '', '', '', NULL);
INSERT INTO ZoneCategory VALUES (20, 103, 1, 'Shopping', 0.0, 0.0, 4.0, 5.9, '', '', '', NULL);
INSERT INTO ZoneCategory VALUES (30, 101, 1, 'Services', 0.0, 0.0, 3.25, 2.25, '', '', '', NULL);
INSERT INTO ZoneCategory VALUES (30, 201, 2, 'Services', 0.0, 0.0, 2.75, 2.0, '', '', '', NULL);
INSERT INTO ZoneCategory VALUES (40, 104, 1, 'Access', 0.0, 0.0, 10.5, 6.25, '', '', '', NULL);
INSERT INTO ZoneCategory VALUES (40, 204, 2, 'Access', 0.0, 0.0, 10.5, 6.25, '', '', '', NULL);
INSERT INTO ZoneCategory VALUES (50, 203, 2, 'Culture', 0.0, 0.0, 4.1, 5.9, '', '', '', 1.0);
INSERT INTO ZoneCategory VALUES (60, 202, 2, 'Work', 0.0, 0.0, 8.5, 2.5, '', '', '', NULL);
