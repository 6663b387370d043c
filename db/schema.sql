-- Tables and columns the program reads and writes (MariaDB, loaded by db/setup.sh into the main database).

-- core

CREATE TABLE `session` (
  `SessionID` VARCHAR(128) NOT NULL,
  `LID` BIGINT NOT NULL DEFAULT 0,
  `UID` INT NOT NULL,
  `IP` VARCHAR(64) NULL,
  `BrowserID` VARCHAR(64) NULL,
  `Browser` VARCHAR(255) NULL,
  `LastUpdated` DATETIME NULL,
  `Widerelogin` INT NOT NULL DEFAULT 0,
  PRIMARY KEY (`SessionID`),
  KEY (`UID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `staff` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `Title` VARCHAR(32) NULL,
  `FirstName` VARCHAR(100) NULL,
  `LastName` VARCHAR(100) NULL,
  `ExMail` VARCHAR(255) NULL,
  `MobileNumber` VARCHAR(64) NULL,
  `Designation` VARCHAR(100) NULL,
  `Photo` VARCHAR(255) NULL,
  `DeptID` INT NOT NULL DEFAULT 0,
  `Level` INT NOT NULL DEFAULT 0,
  `LocationID` INT NOT NULL DEFAULT 1,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `users` (
  `UID` INT NOT NULL,
  `StaffID` INT NOT NULL,
  `Enabled` INT NOT NULL DEFAULT 1,
  `Access` TEXT NULL,
  `AccessGroupID` INT NOT NULL DEFAULT 0,
  `AccessStartTime` VARCHAR(16) NULL,
  `AccessEndTime` VARCHAR(16) NULL,
  `AccessDays` VARCHAR(32) NULL,
  `AccessIPs` TEXT NULL,
  `AccessDevices` TEXT NULL,
  `AllowedLocations` VARCHAR(255) NULL,
  PRIMARY KEY (`UID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `users_pw` (
  `UID` INT NOT NULL,
  `Password` VARCHAR(128) NOT NULL,
  `Sa` VARCHAR(128) NOT NULL,
  `twofa` INT NOT NULL DEFAULT 0,
  `twofa_token` VARCHAR(255) NULL,
  `LastChanged` DATETIME NULL,
  PRIMARY KEY (`UID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `users_cust` (
  `ID` INT NOT NULL,
  `AutoLoad` VARCHAR(255) NULL,
  `LocationRoamingAllowed` INT NOT NULL DEFAULT 0,
  `NotificationAllowed` INT NOT NULL DEFAULT 0,
  `NotificationTone` INT NOT NULL DEFAULT 0,
  `PartlyWorkOffline` INT NOT NULL DEFAULT 0,
  `WareHouseID` INT NOT NULL DEFAULT 0,
  `UMailUserName` VARCHAR(255) NULL,
  `UMailPassword` VARCHAR(255) NULL,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `companypref` (
  `ConfigID` INT NOT NULL,
  `Currency` INT NOT NULL DEFAULT 1,
  `AccountLabel` TEXT NULL,
  `AccountingPeriodEnds` TEXT NULL,
  `AccrualAccounting` INT NOT NULL DEFAULT 0,
  `AllowAddNotesToInvoiceItems` INT NOT NULL DEFAULT 0,
  `AllowDiscountPriceLevels` INT NOT NULL DEFAULT 0,
  `AllowItemDiscountsOnWrite` INT NOT NULL DEFAULT 0,
  `AllowPrintInvoiceItemsOnPrintPage` INT NOT NULL DEFAULT 0,
  `AllowRCustomerPrice` INT NOT NULL DEFAULT 0,
  `AllowSellingPriceVariation` INT NOT NULL DEFAULT 0,
  `AllowWholeSalePriceSwitching` INT NOT NULL DEFAULT 0,
  `AppType` TEXT NULL,
  `Attr1Label` TEXT NULL,
  `Attr2Label` TEXT NULL,
  `AutoPriceDPlaces` INT NOT NULL DEFAULT 0,
  `AutoPrintAfterTransactions` TEXT NULL,
  `BackgroundImagePrint` TEXT NULL,
  `BankLodgementAutoApproved` INT NOT NULL DEFAULT 0,
  `BankTransRevertionLimit` TEXT NULL,
  `BarcodeScanner` INT NOT NULL DEFAULT 0,
  `BuyNXqtyGetNFree` INT NOT NULL DEFAULT 0,
  `BuySellProducts` INT NOT NULL DEFAULT 0,
  `CR_Allowed` INT NOT NULL DEFAULT 0,
  `CR_Commision` TEXT NULL,
  `CR_MaxFrequency` INT NOT NULL DEFAULT 0,
  `CR_MinimumAmount` INT NOT NULL DEFAULT 0,
  `CategoryLabel` TEXT NULL,
  `CheckPreventSellingBelowCost` INT NOT NULL DEFAULT 0,
  `ClassLabel` TEXT NULL,
  `CompanyLabel` TEXT NULL,
  `CompanyNameLabel` TEXT NULL,
  `CompanySlogan` TEXT NULL,
  `ContactNameLabel` TEXT NULL,
  `CurrencyLabel` TEXT NULL,
  `CustomField1Label` TEXT NULL,
  `CustomField2Label` TEXT NULL,
  `CustomerAttachedToLocation` INT NOT NULL DEFAULT 0,
  `CustomerCoyNameCompulsory` INT NOT NULL DEFAULT 0,
  `CustomerCoyNameUse` INT NOT NULL DEFAULT 0,
  `CustomerEmailCompulsory` INT NOT NULL DEFAULT 0,
  `CustomerLabel` TEXT NULL,
  `CustomerMobileNumberCompulsory` INT NOT NULL DEFAULT 0,
  `CustomersCanGetDiscountDuringInvoicing` INT NOT NULL DEFAULT 0,
  `CustomersCanProdSpecDiscRate` INT NOT NULL DEFAULT 0,
  `CustomersMakePaymentsDuringInvoicing` INT NOT NULL DEFAULT 0,
  `DailyBalanceChekked` INT NOT NULL DEFAULT 0,
  `DateFormart` TEXT NULL,
  `DefaultPaymentMethod` INT NOT NULL DEFAULT 0,
  `DefaultWalkinCustomerID` TEXT NULL,
  `DepartmentLabel` TEXT NULL,
  `DirectDiscountEntryAllowed` INT NOT NULL DEFAULT 0,
  `EMailNotiBroadCastAllowed` INT NOT NULL DEFAULT 0,
  `EmailCustomerTransaction` INT NOT NULL DEFAULT 0,
  `EmailCustomerTransactionPDF` INT NOT NULL DEFAULT 0,
  `EmailSupplierTransaction` INT NOT NULL DEFAULT 0,
  `EnforceCreditLimitation` INT NOT NULL DEFAULT 0,
  `EnforceSupplierCreditLimitation` INT NOT NULL DEFAULT 0,
  `EvetBroadCastAllowed` INT NOT NULL DEFAULT 0,
  `ExpenseAutoApproved` INT NOT NULL DEFAULT 0,
  `ExpenseEditLimit` TEXT NULL,
  `FundNoteLabel` TEXT NULL,
  `HideDisabledRecordsinViews` INT NOT NULL DEFAULT 0,
  `IdTypeLabel` TEXT NULL,
  `IntakeLabel` TEXT NULL,
  `InvoiceLabel` TEXT NULL,
  `InvoicePrintWareHouse` INT NOT NULL DEFAULT 0,
  `InvoiceRevertionLimit` TEXT NULL,
  `InvoiceToPointRate` TEXT NULL,
  `InvoicedItemsAutoSupplied` INT NOT NULL DEFAULT 0,
  `InvoicedItemsNeedWHMApproval` INT NOT NULL DEFAULT 0,
  `ItemLabel` TEXT NULL,
  `ItemNotesLabel` TEXT NULL,
  `JournalLabel` TEXT NULL,
  `JournalRevertionLimit` TEXT NULL,
  `LinePrinterFontSize` INT NOT NULL DEFAULT 0,
  `LinePrinterWidth` INT NOT NULL DEFAULT 0,
  `LocationRoamingAllowed` INT NOT NULL DEFAULT 0,
  `LogShowReopenedPrintouts` INT NOT NULL DEFAULT 0,
  `MailByUsersAcctEnabled` INT NOT NULL DEFAULT 0,
  `MailCustomerWelcome` TEXT NULL,
  `MailCustomerWelcomeSubject` TEXT NULL,
  `MailDailyReportEnabled` INT NOT NULL DEFAULT 0,
  `MailEnabled` INT NOT NULL DEFAULT 0,
  `MailFrom` TEXT NULL,
  `MailHost` TEXT NULL,
  `MailPassword` TEXT NULL,
  `MailPort` INT NOT NULL DEFAULT 0,
  `MailProvider` INT NOT NULL DEFAULT 0,
  `MailUseSSL` INT NOT NULL DEFAULT 0,
  `MailUserName` TEXT NULL,
  `MaterialLabel` TEXT NULL,
  `MaterialUsageRenderedService` INT NOT NULL DEFAULT 0,
  `MinimumPointsRequired` INT NOT NULL DEFAULT 0,
  `MobileNumberLength` INT NOT NULL DEFAULT 0,
  `MultiCurrency` INT NOT NULL DEFAULT 0,
  `MultiOfficeLocation` INT NOT NULL DEFAULT 0,
  `NoPrintHeaderOffset` TEXT NULL,
  `NormalPrinterHeight` TEXT NULL,
  `NormalPrinterWidth` TEXT NULL,
  `NotificationAllowed` INT NOT NULL DEFAULT 0,
  `NotificationTone` INT NOT NULL DEFAULT 0,
  `Office_LocationLabel` TEXT NULL,
  `OrgName` TEXT NULL,
  `PVoucherAutoApproved` INT NOT NULL DEFAULT 0,
  `PayrollMode` INT NOT NULL DEFAULT 0,
  `PhoneNumber` TEXT NULL,
  `PointAccuSystem` INT NOT NULL DEFAULT 0,
  `PointToDiscountRate` TEXT NULL,
  `PointsEarnedEMail` TEXT NULL,
  `PointsEarnedEMailSubject` TEXT NULL,
  `PointsEarnedSMS` TEXT NULL,
  `PointsUsedEMail` TEXT NULL,
  `PointsUsedEMailSubject` TEXT NULL,
  `PointsUsedSMS` TEXT NULL,
  `PostalCode` TEXT NULL,
  `PreviousBalancesClosed` INT NOT NULL DEFAULT 0,
  `PriceUpdateMode` INT NOT NULL DEFAULT 0,
  `PrintCSS` TEXT NULL,
  `PrintCompanyLogo` INT NOT NULL DEFAULT 0,
  `PrintCompanyName` INT NOT NULL DEFAULT 0,
  `PrintFooter` TEXT NULL,
  `PrintHeader` INT NOT NULL DEFAULT 0,
  `PrintHeaderStyle` INT NOT NULL DEFAULT 0,
  `PrintJS` TEXT NULL,
  `PrintLayout` INT NOT NULL DEFAULT 0,
  `PrintLayout2` INT NOT NULL DEFAULT 0,
  `PrintLayout3` INT NOT NULL DEFAULT 0,
  `PrintLocationNameAsCompanyName` INT NOT NULL DEFAULT 0,
  `PrintLocationSpecific` INT NOT NULL DEFAULT 0,
  `PrintPageFontFamily` TEXT NULL,
  `PrintWaterMark` INT NOT NULL DEFAULT 0,
  `PrintedTransactionAuthenticity` INT NOT NULL DEFAULT 0,
  `PrintedTransactionAuthenticityBCode` TEXT NULL,
  `ProduceProducts` INT NOT NULL DEFAULT 0,
  `Product` TEXT NULL,
  `ProductLabel` TEXT NULL,
  `ProductUsageRenderedService` INT NOT NULL DEFAULT 0,
  `ProformaLabel` TEXT NULL,
  `Quotation` TEXT NULL,
  `QuotationLabel` TEXT NULL,
  `ReceiptRevertionLimit` TEXT NULL,
  `ReferenceLabel` TEXT NULL,
  `RenderServices` INT NOT NULL DEFAULT 0,
  `ReturnLabel` TEXT NULL,
  `SMSAPIURL` TEXT NULL,
  `SMSCustomerWelcome` TEXT NULL,
  `SMSEnabled` INT NOT NULL DEFAULT 0,
  `SMSInvoice` TEXT NULL,
  `SMSInvoiceW` TEXT NULL,
  `SMSNotiBroadCastAllowed` INT NOT NULL DEFAULT 0,
  `SMSScheduleEnabled` INT NOT NULL DEFAULT 0,
  `SMSSender` TEXT NULL,
  `SalesLabel` TEXT NULL,
  `SendPointsEarnedEMail` INT NOT NULL DEFAULT 0,
  `SendPointsEarnedSMS` INT NOT NULL DEFAULT 0,
  `SendWelcomeMailCustomer` INT NOT NULL DEFAULT 0,
  `SendWelcomeSMSCustomer` INT NOT NULL DEFAULT 0,
  `Service` TEXT NULL,
  `ServiceLabel` TEXT NULL,
  `SessionTimeOut` INT NOT NULL DEFAULT 0,
  `SettingsLabel` TEXT NULL,
  `ShowCASH_CREDITonInvoice` INT NOT NULL DEFAULT 0,
  `ShowCustomerBalanceBFCDOnPrintout` INT NOT NULL DEFAULT 0,
  `ShowCustomerBalanceOnPrintout` INT NOT NULL DEFAULT 0,
  `ShowCustomerInfoOnPrintout` INT NOT NULL DEFAULT 0,
  `ShowInvoiceExtraMessage` INT NOT NULL DEFAULT 0,
  `ShowItemDiscountsOnPrintout` INT NOT NULL DEFAULT 0,
  `ShowOnlyStockAvailableInInvoicing` INT NOT NULL DEFAULT 0,
  `ShowProductsDescInInv` INT NOT NULL DEFAULT 0,
  `ShowProductsImageInInv` INT NOT NULL DEFAULT 0,
  `SpecialDiscountAllowed` INT NOT NULL DEFAULT 0,
  `SpecialException` TEXT NULL,
  `SpecialNotesLabel` TEXT NULL,
  `Staff` TEXT NULL,
  `StaffLabel` TEXT NULL,
  `State_Region` TEXT NULL,
  `StockCostValuationMethod` INT NOT NULL DEFAULT 0,
  `StockExpires` INT NOT NULL DEFAULT 0,
  `StockIntakeEditLimit` TEXT NULL,
  `StockLabel` TEXT NULL,
  `Supplier` TEXT NULL,
  `SupplierAttachedToLocation` INT NOT NULL DEFAULT 0,
  `SupplierJournalAutoExpense` INT NOT NULL DEFAULT 0,
  `SupplierLabel` TEXT NULL,
  `TIN` TEXT NULL,
  `TIN2` TEXT NULL,
  `TZone` VARCHAR(16) NOT NULL DEFAULT '+00:00',
  `TaxEnabled` INT NOT NULL DEFAULT 0,
  `ThankYouMessage` TEXT NULL,
  `TimeRestrictedAccess` INT NOT NULL DEFAULT 0,
  `TrackGeoLocation` INT NOT NULL DEFAULT 0,
  `TrackServiceParticipants` INT NOT NULL DEFAULT 0,
  `TransactionLabel` TEXT NULL,
  `TreatOverPaymentAsChange` INT NOT NULL DEFAULT 0,
  `TwoFactorBypass` INT NOT NULL DEFAULT 0,
  `UniqueBankRefNo` INT NOT NULL DEFAULT 0,
  `UniqueCustomerCoyName` INT NOT NULL DEFAULT 0,
  `UniqueCustomerEmails` INT NOT NULL DEFAULT 0,
  `UniqueMobileNumbers` INT NOT NULL DEFAULT 0,
  `UnitLabel` TEXT NULL,
  `UnwantedModuleGrps` TEXT NULL,
  `UseDefaultRegisteredCustomer` INT NOT NULL DEFAULT 0,
  `UseDefaultRegisteredSupplier` INT NOT NULL DEFAULT 0,
  `UseHotelRoomsManagement` INT NOT NULL DEFAULT 0,
  `UseInvoiceVerificationApp` INT NOT NULL DEFAULT 0,
  `UseProductsAttributes` INT NOT NULL DEFAULT 0,
  `UseRawMaterials` INT NOT NULL DEFAULT 0,
  `UseVisualInvoicing` INT NOT NULL DEFAULT 0,
  `UseWalkinCustomer` INT NOT NULL DEFAULT 0,
  `UserLabel` TEXT NULL,
  `UserPrintLayout` TEXT NULL,
  `UsersAttachedToWareHouse` INT NOT NULL DEFAULT 0,
  `VatInclusive` INT NOT NULL DEFAULT 0,
  `VatRate` TEXT NULL,
  `WHTaxEnabled` INT NOT NULL DEFAULT 0,
  `WareHouseID` INT NOT NULL DEFAULT 0,
  `WareHouseLabel` TEXT NULL,
  `Warehouse` TEXT NULL,
  `WayBillLabel` TEXT NULL,
  `Website` TEXT NULL,
  `WebsiteLabel` TEXT NULL,
  PRIMARY KEY (`ConfigID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `companyinfo` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `CompanyName` VARCHAR(255) NULL,
  `Address` VARCHAR(255) NULL,
  `City` VARCHAR(100) NULL,
  `Country` VARCHAR(100) NULL,
  `PostalCode` VARCHAR(32) NULL,
  `Phone` VARCHAR(64) NULL,
  `Email` VARCHAR(255) NULL,
  `TIN` VARCHAR(64) NULL,
  `BankName` VARCHAR(255) NULL,
  `BankAccount` VARCHAR(64) NULL,
  `BankAccountName` VARCHAR(255) NULL,
  `LogoPath` VARCHAR(255) NULL,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `currency` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `Name` VARCHAR(16) NOT NULL,
  `HtmlEntity` VARCHAR(32) NULL,
  `Word` VARCHAR(64) NULL,
  `Country` VARCHAR(100) NULL,
  `ToGCRate` DOUBLE NOT NULL DEFAULT 1,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `off_locations` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `Name` VARCHAR(255) NOT NULL,
  `Status` INT NOT NULL DEFAULT 1,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `warehouses` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `Name` VARCHAR(255) NOT NULL,
  `LocationID` INT NOT NULL DEFAULT 1,
  `UserIDS` TEXT NULL,
  `Enabled` INT NOT NULL DEFAULT 1,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `depts` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `Name` VARCHAR(255) NOT NULL,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `level` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `Description` VARCHAR(255) NOT NULL,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `act_log` (
  `ID` BIGINT NOT NULL AUTO_INCREMENT,
  `LocationID` INT NOT NULL DEFAULT 0,
  `DateTime` DATETIME NULL,
  `StartTime` DATETIME NULL,
  `FinishTime` DATETIME NULL,
  `UserID` INT NOT NULL DEFAULT 0,
  `IP` VARCHAR(64) NULL,
  `SystemName` VARCHAR(255) NULL,
  `Event` TEXT NULL,
  `GeoLocID` INT NOT NULL DEFAULT 0,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `student_act_log` (
  `ID` BIGINT NOT NULL AUTO_INCREMENT,
  `DateTime` DATETIME NULL,
  `FinishTime` DATETIME NULL,
  `StudentID` INT NOT NULL DEFAULT 0,
  `IP` VARCHAR(64) NULL,
  `SystemName` VARCHAR(255) NULL,
  `Event` TEXT NULL,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `notificationqueue` (
  `ID` BIGINT NOT NULL AUTO_INCREMENT,
  `UserID` INT NOT NULL,
  `Message` TEXT NULL,
  `DetailsLink` VARCHAR(255) NULL,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `notifiableevents_subscription` (
  `UserID` INT NOT NULL,
  `EventID` INT NOT NULL,
  PRIMARY KEY (`UserID`, `EventID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `notifiableevents_sms` (
  `UserID` INT NOT NULL,
  `EventID` INT NOT NULL,
  PRIMARY KEY (`UserID`, `EventID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `notifiableevents_email` (
  `UserID` INT NOT NULL,
  `EventID` INT NOT NULL,
  PRIMARY KEY (`UserID`, `EventID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `customquery` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `UID` INT NOT NULL,
  `DS` INT NOT NULL DEFAULT 0,
  `Type` INT NOT NULL DEFAULT 0,
  `ModulePath` VARCHAR(255) NULL,
  `Description` VARCHAR(255) NULL,
  `Fields` TEXT NULL,
  `Filters` TEXT NULL,
  `OrderBy` VARCHAR(255) NULL,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `customquery_m` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `UID` INT NOT NULL,
  `Type` INT NOT NULL DEFAULT 0,
  `Description` VARCHAR(255) NULL,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `cquery_datasource` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `MID` INT NOT NULL DEFAULT 0,
  `Description` VARCHAR(255) NULL,
  `ModulePath` VARCHAR(255) NULL,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `shareddatabase` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `Description` VARCHAR(255) NULL,
  `LocationID` INT NOT NULL DEFAULT 0,
  `UserIDS` TEXT NULL,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `budgets` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `Type` INT NOT NULL DEFAULT 0,
  `Description` VARCHAR(255) NULL,
  `LocationID` INT NOT NULL DEFAULT 0,
  `StartDate` DATE NULL,
  `StopDate` DATE NULL,
  `Currency` INT NOT NULL DEFAULT 1,
  `TargetSales` DOUBLE NOT NULL DEFAULT 0,
  `TargetIncome` DOUBLE NOT NULL DEFAULT 0,
  `TargetPVoucher` DOUBLE NOT NULL DEFAULT 0,
  `TargetExpense` DOUBLE NOT NULL DEFAULT 0,
  `ShowDashBaord` INT NOT NULL DEFAULT 0,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `smsschedules` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `UserID` INT NOT NULL,
  `Description` VARCHAR(255) NULL,
  `ScheduleDateTime` DATETIME NULL,
  `Min` VARCHAR(255) NULL,
  `Hou` VARCHAR(255) NULL,
  `Day` VARCHAR(255) NULL,
  `WeD` VARCHAR(255) NULL,
  `Mon` VARCHAR(255) NULL,
  `To` TEXT NULL,
  `Message` TEXT NULL,
  `ToField` VARCHAR(255) NULL,
  `CustomQuery` TEXT NULL,
  `DateTimeLastExecuted` DATETIME NULL,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- first start: the company preferences, profile, base currency and head office the code reads
INSERT INTO `companypref` (`ConfigID`) VALUES (1);
INSERT INTO `companyinfo` (`ID`, `CompanyName`) VALUES (1, 'My Company');
INSERT INTO `currency` (`ID`, `Name`, `HtmlEntity`, `Word`) VALUES (1, 'USD', '&#36;', 'Dollar');
INSERT INTO `off_locations` (`ID`, `Name`) VALUES (1, 'Head Office');

-- products and stock
CREATE TABLE `products` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `Name` VARCHAR(255) NOT NULL,
  `Description` TEXT NULL,
  `Measure` VARCHAR(20) NULL,
  `MeasureC` VARCHAR(255) NULL,
  `Price` DOUBLE NOT NULL DEFAULT 0,
  `CPrice` DOUBLE NOT NULL DEFAULT 0,
  `PMarkup` DOUBLE NOT NULL DEFAULT 0,
  `ReOderLevel` DOUBLE NOT NULL DEFAULT 0,
  `Barcode` VARCHAR(255) NULL,
  `BarcodeVaried` TEXT NULL,
  `LocationID` INT NOT NULL DEFAULT 0,
  `NXgetNFree` VARCHAR(50) NULL,
  `ClassID` INT NOT NULL DEFAULT 1,
  `CategoryID` INT NOT NULL DEFAULT 1,
  `ThumbImage` VARCHAR(255) NULL,
  `Image1` VARCHAR(255) NULL,
  `Image2` VARCHAR(255) NULL,
  `Image3` VARCHAR(255) NULL,
  `Image4` VARCHAR(255) NULL,
  `Status` INT NOT NULL DEFAULT 1,
  `Taxable` INT NOT NULL DEFAULT 1,
  `DateTime` DATETIME NULL DEFAULT CURRENT_TIMESTAMP,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `products_cust` (
  `__ID` INT NOT NULL,
  PRIMARY KEY (`__ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `products_cust_fields` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `FieldName` VARCHAR(255) NOT NULL,
  `FieldLabel` VARCHAR(255) NULL,
  `DataType` VARCHAR(50) NULL,
  `Length` INT NULL,
  `ListValues` TEXT NULL,
  `ShowSearch` INT NOT NULL DEFAULT 0,
  `ShowView` INT NOT NULL DEFAULT 0,
  `ShowWrite` INT NOT NULL DEFAULT 0,
  `ShowOnPrintOut` INT NOT NULL DEFAULT 0,
  `DisplayOrder` INT NOT NULL DEFAULT 0,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `categories` (
  `CategoryID` INT NOT NULL AUTO_INCREMENT,
  `Name` VARCHAR(255) NOT NULL,
  `LocationID` INT NOT NULL DEFAULT 0,
  `Status` INT NOT NULL DEFAULT 1,
  PRIMARY KEY (`CategoryID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `class` (
  `ClassID` INT NOT NULL AUTO_INCREMENT,
  `Name` VARCHAR(255) NOT NULL,
  `LocationID` INT NOT NULL DEFAULT 0,
  `Status` INT NOT NULL DEFAULT 1,
  PRIMARY KEY (`ClassID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `stocks` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `PID` INT NOT NULL,
  `WID` INT NOT NULL,
  `UnitsInStock` DOUBLE NOT NULL DEFAULT 0,
  `UnitCostPrice` DOUBLE NOT NULL DEFAULT 0,
  `SellingPrice` DOUBLE NOT NULL DEFAULT 0,
  `WSalePrice` DOUBLE NOT NULL DEFAULT 0,
  `RCustomerPrice` TEXT NULL,
  `PriceVariations` TEXT NULL,
  `Currency` INT NOT NULL DEFAULT 0,
  `ToGCRate` DOUBLE NOT NULL DEFAULT 1,
  `LastSID` INT NULL,
  `LastStockDate` DATE NULL,
  `ExpireDate_` DATE NULL,
  `ReOderLevel` DOUBLE NOT NULL DEFAULT 0,
  `SupplierID` INT NULL,
  `LastUpdate` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  PRIMARY KEY (`ID`),
  KEY (`PID`, `WID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- first start: the default category and class that new products take
INSERT INTO `categories` (`CategoryID`, `Name`) VALUES (1, 'General');
INSERT INTO `class` (`ClassID`, `Name`) VALUES (1, 'General');

ALTER TABLE `stocks` ADD COLUMN `LastSoldDate` DATE NULL, ADD COLUMN `SDiscount` VARCHAR(255) NULL;

-- the supplier names that stock records show (customers, suppliers and purchase orders own this table)
CREATE TABLE IF NOT EXISTS `suppliers` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `CompanyName` VARCHAR(255) NOT NULL,
  `LastTransDate` DATE NULL,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- the id that INSERT ... `ID`=seq_next_val('table') takes: NULL lets AUTO_INCREMENT assign it (read back by LAST_INSERT_ID())
CREATE FUNCTION IF NOT EXISTS `seq_next_val`(`seq_name` VARCHAR(64)) RETURNS INT DETERMINISTIC NO SQL RETURN NULL;

CREATE TABLE `stocks_adj` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `StockID` INT NOT NULL,
  `Type` INT NOT NULL DEFAULT 0,
  `DateTime` DATETIME NULL,
  `DateTime_` DATETIME NULL,
  `Qty` DOUBLE NOT NULL DEFAULT 0,
  `Remarks` TEXT NULL,
  `UserID` INT NULL,
  `UnitsInStock` DOUBLE NOT NULL DEFAULT 0,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
ALTER TABLE `stocks` ADD COLUMN `DateOfChange` DATE NULL;
