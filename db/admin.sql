-- Tables of the admin database (config.prop DBAdmin): modules, their menus and sub-modules, translations, dashboards.

CREATE TABLE `modulemenu` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `MenuLabel` VARCHAR(255) NOT NULL,
  `MenuIcon` VARCHAR(64) NULL,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `modules` (
  `ID` INT NOT NULL,
  `GID` INT NOT NULL DEFAULT 0,
  `MenuID` INT NOT NULL DEFAULT 0,
  `AppKeyLevel` INT NOT NULL DEFAULT 0,
  `Name` VARCHAR(255) NULL,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `modules_sub` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `ModuleID` INT NOT NULL,
  `URL` VARCHAR(255) NOT NULL,
  `Label` VARCHAR(255) NOT NULL,
  `Title` VARCHAR(255) NULL,
  `Target` VARCHAR(64) NULL,
  `Icon` VARCHAR(64) NULL,
  `AllowMultiple` INT NOT NULL DEFAULT 0,
  `GroupLabel` VARCHAR(255) NULL,
  `GroupIcon` VARCHAR(64) NULL,
  `GroupDisplayOrder` INT NOT NULL DEFAULT 0,
  `DisplayOrder` INT NOT NULL DEFAULT 0,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `lang` (
  `hashcode` VARCHAR(64) NOT NULL,
  `en` TEXT NULL,
  PRIMARY KEY (`hashcode`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `dashboards` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `Title` VARCHAR(255) NULL,
  `Icon` VARCHAR(64) NULL,
  `Url` VARCHAR(255) NULL,
  `Widness` INT NOT NULL DEFAULT 1,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Administration
ALTER TABLE `modules` ADD COLUMN IF NOT EXISTS `GroupDescription` VARCHAR(255) NULL, ADD COLUMN IF NOT EXISTS `Position` INT NOT NULL DEFAULT 0,
  ADD COLUMN IF NOT EXISTS `GroupDisplayOrder` INT NOT NULL DEFAULT 0;

-- User tools: the gadgets, daily report items and events a user picks in User_Settings_Edit
ALTER TABLE `dashboards` ADD COLUMN IF NOT EXISTS `MID` INT NOT NULL DEFAULT 0;

CREATE TABLE `dailyreport_gadg` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `MID` INT NOT NULL DEFAULT 0,
  `Title` VARCHAR(255) NULL,
  `Contentloader` VARCHAR(255) NULL,
  `XSLT` VARCHAR(255) NULL,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `notifiableevents` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `MID` INT NOT NULL DEFAULT 0,
  `Group` VARCHAR(255) NULL,
  `Event` VARCHAR(255) NULL,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `modulegroup` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `Description` VARCHAR(255) NULL,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- the data sources the saved-query pages offer (Query_Add, Query_AddM), each open to the users of module MID
CREATE TABLE `cquery_datasource` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `MID` INT NOT NULL DEFAULT 0,
  `Description` VARCHAR(255) NULL,
  `ModulePath` VARCHAR(255) NULL,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- User tools
ALTER TABLE `lang` ADD COLUMN IF NOT EXISTS `for_js` INT NOT NULL DEFAULT 0;
