-- Part of the local stand-in for the SDK's servers (stubs/server): the sample site's analytics database
-- template. Built into analytics/analytics.db when the stand-in server starts; the SDK copies it to
-- <site root>/analytics/analytics.db and stores its events there (analytics/storage/AnalyticsDatabase).
-- eventType: 0 device (UserEvent), 1 generic (GenericEvent + Position), 2 location (LocationEvent).

CREATE TABLE AbstractEvent (
  eventId INTEGER,
  eventType INTEGER,
  requestId INTEGER
);

CREATE TABLE UserEvent (
  id INTEGER PRIMARY KEY AUTOINCREMENT,
  timestamp INTEGER,
  guid TEXT,
  version TEXT,
  apiVersion TEXT,
  siteId INTEGER,
  applicationVersion INTEGER,
  language TEXT,
  platform TEXT,
  osVersion TEXT,
  resolution TEXT,
  carrier TEXT,
  network TEXT,
  deviceName TEXT,
  modelName TEXT
);

CREATE TABLE GenericEvent (
  id INTEGER PRIMARY KEY AUTOINCREMENT,
  timestamp INTEGER,
  guid TEXT,
  type TEXT,
  string1 TEXT,
  string2 TEXT,
  double1 REAL,
  double2 REAL,
  int1 INTEGER,
  int2 INTEGER
);

CREATE TABLE Position (
  x REAL,
  y REAL,
  mapId INTEGER,
  genericEventId INTEGER
);

CREATE TABLE LocationEvent (
  id INTEGER PRIMARY KEY AUTOINCREMENT,
  timestamp INTEGER,
  guid TEXT,
  x REAL,
  y REAL,
  mapId INTEGER,
  accuracy REAL,
  azimuth REAL,
  flags INTEGER
);
