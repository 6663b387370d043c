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
  `AccountingPeriodEnds` TEXT NULL DEFAULT '2004-12-31',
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
  `MailCustomerWelcome` TEXT NULL DEFAULT '',
  `MailCustomerWelcomeSubject` TEXT NULL DEFAULT '',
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
  `SMSCustomerWelcome` TEXT NULL DEFAULT '',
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
  `DateTime` DATE NULL,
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

-- ids: the key columns that inserts fill with seq_next_val('table') are AUTO_INCREMENT; the function
-- gives NULL, so MariaDB assigns the next key and LAST_INSERT_ID() (DbConnection.getLastSequenceId) returns it
CREATE FUNCTION `seq_next_val`(`seq` VARCHAR(64)) RETURNS BIGINT DETERMINISTIC RETURN NULL;

-- first start: the company preferences, profile, base currency and head office the code reads
INSERT INTO `companypref` (`ConfigID`) VALUES (1);
INSERT INTO `companyinfo` (`ID`, `CompanyName`, `Address`, `Country`, `Email`) VALUES (1, 'My Company', '', '', '');
INSERT INTO `currency` (`ID`, `Name`, `HtmlEntity`, `Word`) VALUES (1, 'USD', '&#36;', 'Dollar');
INSERT INTO `off_locations` (`ID`, `Name`) VALUES (1, 'Head Office');

-- Raw materials: materials, their stock intake, transfers, usage, adjustments, bins and prices


CREATE TABLE `rawmaterials` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `Name` VARCHAR(255) NOT NULL,
  `Measure` VARCHAR(50) NULL,
  `MeasureC` VARCHAR(255) NOT NULL DEFAULT '',
  `Price` DOUBLE NOT NULL DEFAULT 0,
  `ReOderLevel` VARCHAR(50) NULL,
  `Status` INT NOT NULL DEFAULT 1,
  `Barcode` VARCHAR(50) NULL,
  `LocationID` INT NOT NULL DEFAULT 0,
  `CategoryID` INT NOT NULL DEFAULT 1,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `rawmaterials_cust` (
  `__ID` INT NOT NULL,
  PRIMARY KEY (`__ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `rawmaterials_cust_fields` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `FieldName` VARCHAR(64) NOT NULL,
  `FieldLabel` VARCHAR(255) NULL,
  `DataType` VARCHAR(20) NULL,
  `Length` INT NOT NULL DEFAULT 0,
  `ListValues` TEXT NULL,
  `ShowSearch` INT NOT NULL DEFAULT 0,
  `ShowView` INT NOT NULL DEFAULT 0,
  `ShowWrite` INT NOT NULL DEFAULT 0,
  `ShowOnPrintOut` INT NOT NULL DEFAULT 0,
  `DisplayOrder` INT NOT NULL DEFAULT 0,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `stocks_rawm` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `RID` INT NOT NULL,
  `WID` INT NOT NULL,
  `UnitsInStock` DOUBLE NOT NULL DEFAULT 0,
  `UnitCostPrice` DOUBLE NOT NULL DEFAULT 0,
  `Currency` INT NOT NULL DEFAULT 0,
  `ToGCRate` DOUBLE NOT NULL DEFAULT 1,
  `LastSID` INT NULL,
  `LastStockDate` DATE NULL,
  `SupplierID` INT NULL,
  `ReOderLevel` INT NOT NULL DEFAULT 0,
  `LastUpdate` DATETIME NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `stockintakes_rawm_b` (
  `ID_` INT NOT NULL AUTO_INCREMENT,
  `BatchRefNo` VARCHAR(50) NULL,
  `SupplierID` INT NULL,
  `WareHouseID` INT NULL,
  `DatePurchased` DATE NULL,
  `Currency` INT NOT NULL DEFAULT 0,
  `UserID` INT NULL,
  `ANotes` TEXT NULL,
  `DateRegistered` DATE NULL,
  `DateRegistered_` TIME NULL,
  `ToGCRate` DOUBLE NOT NULL DEFAULT 1,
  PRIMARY KEY (`ID_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `stockintakes_rawm` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `BatchID` INT NOT NULL,
  `RawMaterialID` INT NOT NULL,
  `StockID` INT NOT NULL DEFAULT 0,
  `Notes` TEXT NULL,
  `Qty` DOUBLE NOT NULL DEFAULT 0,
  `UnitCostPrice` DOUBLE NOT NULL DEFAULT 0,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `stocks_rawm_returned` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `SupplierID` INT NULL,
  `StockID` INT NOT NULL,
  `DateTime` DATE NULL,
  `DateTime_` TIME NULL,
  `Qty` DOUBLE NOT NULL DEFAULT 0,
  `UnitCostPrice` DOUBLE NOT NULL DEFAULT 0,
  `Currency` INT NOT NULL DEFAULT 0,
  `UserID` INT NULL,
  `Remarks` TEXT NULL,
  `ToGCRate` DOUBLE NOT NULL DEFAULT 1,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `stocktransfer_rawm` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `SSID` INT NOT NULL,
  `DSID` INT NOT NULL,
  `Qty` DOUBLE NOT NULL DEFAULT 0,
  `DateTransfered` DATE NULL,
  `DateTime` DATE NULL,
  `DateTime_` TIME NULL,
  `UserID` INT NULL,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `rawmaterialsused_b` (
  `ID_` INT NOT NULL AUTO_INCREMENT,
  `BatchRefNo` VARCHAR(50) NULL,
  `DateTime` DATE NULL,
  `DateTime_` TIME NULL,
  `DateEntry` DATE NULL,
  `DateEntry_` TIME NULL,
  `ANotes` TEXT NULL,
  `UserID` INT NULL,
  `InvoiceID` INT NOT NULL DEFAULT 0,
  PRIMARY KEY (`ID_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `rawmaterialsused` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `BatchID` INT NOT NULL,
  `StockID` INT NOT NULL,
  `Note` TEXT NULL,
  `Qty` DOUBLE NOT NULL DEFAULT 0,
  `Currency` INT NOT NULL DEFAULT 0,
  `ToGCRate` DOUBLE NOT NULL DEFAULT 1,
  `UnitCostPrice` DOUBLE NOT NULL DEFAULT 0,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `stocks_adj_rawm` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `StockID` INT NOT NULL,
  `Type` INT NOT NULL DEFAULT 0,
  `DateTime` DATE NULL,
  `DateTime_` TIME NULL,
  `Qty` DOUBLE NOT NULL DEFAULT 0,
  `Remarks` TEXT NULL,
  `UserID` INT NULL,
  `UnitsInStock` DOUBLE NOT NULL DEFAULT 0,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `stocks_rawm_bin` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `StockID` INT NOT NULL,
  `DateTime` DATE NULL,
  `DateTime_` TIME NULL,
  `Qty` DOUBLE NOT NULL DEFAULT 0,
  `UnitCostPrice` DOUBLE NOT NULL DEFAULT 0,
  `Currency` INT NOT NULL DEFAULT 0,
  `ToGCRate` DOUBLE NOT NULL DEFAULT 1,
  `IsAsset` INT NOT NULL DEFAULT 0,
  `Remarks` TEXT NULL,
  `UserID` INT NULL,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- sales: invoices, proforma invoices, receipts


CREATE TABLE `invoice` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `OF_ID` VARCHAR(64) NULL,
  `DateTime` DATETIME NULL,
  `DateTime_` DATETIME NULL,
  `Supplied` INT NOT NULL DEFAULT 1,
  `CustomerID` INT NOT NULL DEFAULT 0,
  `CustomerIDA` INT NOT NULL DEFAULT 0,
  `Currency` INT NOT NULL DEFAULT 1,
  `Total` DOUBLE NOT NULL DEFAULT 0,
  `Vat` DOUBLE NOT NULL DEFAULT 0,
  `WHTax` DOUBLE NOT NULL DEFAULT 0,
  `Discount` DOUBLE NOT NULL DEFAULT 0,
  `DPercent` DOUBLE NOT NULL DEFAULT 0,
  `Paid` DOUBLE NOT NULL DEFAULT 0,
  `Change` DOUBLE NOT NULL DEFAULT 0,
  `CurrentBal` DOUBLE NOT NULL DEFAULT 0,
  `UserID` INT NOT NULL DEFAULT 0,
  `LocationID` INT NOT NULL DEFAULT 1,
  `VatInclusive` INT NOT NULL DEFAULT 0,
  `VatRate` DOUBLE NOT NULL DEFAULT 0,
  `ToGCRate` DOUBLE NOT NULL DEFAULT 1,
  `CategoryID` INT NOT NULL DEFAULT 0,
  `SubCategoryID` INT NOT NULL DEFAULT 0,
  `Notes` TEXT NULL,
  `LTID` INT NOT NULL DEFAULT 0,
  `LTType` INT NOT NULL DEFAULT 0,
  `ReceiptID` INT NOT NULL DEFAULT 0,
  `ReceiptID2` INT NOT NULL DEFAULT 0,
  `CR_JournalID` INT NOT NULL DEFAULT 0,
  `SRPartReg` INT NOT NULL DEFAULT 0,
  `PRegistered` INT NOT NULL DEFAULT 0,
  `DateTimeWritten` DATETIME NULL,
  `DateTimeWritten_` DATETIME NULL,
  `DPaymentDue` DATE NULL,
  `DateLastEdited` DATETIME NULL,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `invoice_d` LIKE `invoice`;

CREATE TABLE `invoice_cust` (
  `__ID` INT NOT NULL,
  PRIMARY KEY (`__ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `invoice_cust_fields` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `FieldName` VARCHAR(64) NULL,
  `FieldLabel` VARCHAR(255) NULL,
  `DataType` VARCHAR(32) NULL,
  `Length` INT NOT NULL DEFAULT 0,
  `ListValues` TEXT NULL,
  `DisplayOrder` INT NOT NULL DEFAULT 0,
  `ShowWrite` INT NOT NULL DEFAULT 0,
  `ShowSearch` INT NOT NULL DEFAULT 0,
  `ShowView` INT NOT NULL DEFAULT 0,
  `ShowQuickForm` INT NOT NULL DEFAULT 0,
  `ShowOnPrintOut` INT NOT NULL DEFAULT 0,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `productsitems` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `WHApproved` INT NOT NULL DEFAULT 1,
  `InvoiceID` INT NOT NULL,
  `StockID` INT NOT NULL,
  `ProductID` INT NOT NULL DEFAULT 0,
  `Note` VARCHAR(255) NULL,
  `Qty` DOUBLE NOT NULL DEFAULT 0,
  `UnitPrice` DOUBLE NOT NULL DEFAULT 0,
  `UnitCostPrice` DOUBLE NOT NULL DEFAULT 0,
  `UnitPriceA` DOUBLE NOT NULL DEFAULT 0,
  `ItemDiscount` DOUBLE NOT NULL DEFAULT 0,
  `Taxable` INT NOT NULL DEFAULT 0,
  PRIMARY KEY (`ID`),
  KEY (`InvoiceID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `servicesitems` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `InvoiceID` INT NOT NULL,
  `ServiceID` INT NOT NULL,
  `Note` VARCHAR(255) NULL,
  `Qty` DOUBLE NOT NULL DEFAULT 0,
  `UnitPrice` DOUBLE NOT NULL DEFAULT 0,
  `UnitPriceA` DOUBLE NOT NULL DEFAULT 0,
  `ItemDiscount` DOUBLE NOT NULL DEFAULT 0,
  `Taxable` INT NOT NULL DEFAULT 0,
  PRIMARY KEY (`ID`),
  KEY (`InvoiceID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `receipt_category` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `Name` VARCHAR(255) NULL,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `receipt_subcategory` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `CategoryID` INT NOT NULL DEFAULT 0,
  `Name` VARCHAR(255) NULL,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `receipts` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `OF_ID` VARCHAR(64) NULL,
  `CustomerID` INT NOT NULL DEFAULT 0,
  `CustomerIDA` INT NOT NULL DEFAULT 0,
  `Amount` DOUBLE NOT NULL DEFAULT 0,
  `Currency` INT NOT NULL DEFAULT 1,
  `ToGCRate` DOUBLE NOT NULL DEFAULT 1,
  `Purpose` TEXT NULL,
  `PaymentMode` INT NOT NULL DEFAULT 0,
  `BankAccID` INT NOT NULL DEFAULT 0,
  `BankPType` INT NOT NULL DEFAULT 0,
  `BankBranch` VARCHAR(255) NULL,
  `RefNo` VARCHAR(255) NULL,
  `BankDepositor` VARCHAR(255) NULL,
  `BankDate` DATETIME NULL,
  `CurrentBal` DOUBLE NOT NULL DEFAULT 0,
  `BCurrentBal` DOUBLE NOT NULL DEFAULT 0,
  `Paid` DOUBLE NOT NULL DEFAULT 0,
  `CategoryID` INT NOT NULL DEFAULT 0,
  `SubCategoryID` INT NOT NULL DEFAULT 0,
  `ReceiptID` INT NOT NULL DEFAULT 0,
  `ReceiptID2` INT NOT NULL DEFAULT 0,
  `LTID` INT NOT NULL DEFAULT 0,
  `LTType` INT NOT NULL DEFAULT 0,
  `BLTID` INT NOT NULL DEFAULT 0,
  `BLTType` INT NOT NULL DEFAULT 0,
  `UserID` INT NOT NULL DEFAULT 0,
  `LocationID` INT NOT NULL DEFAULT 1,
  `DateTime` DATETIME NULL,
  `DateTime_` DATETIME NULL,
  `DateTimeWritten` DATETIME NULL,
  `DateTimeWritten_` DATETIME NULL,
  `DateLastEdited` DATETIME NULL,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `receipts_d` LIKE `receipts`;

CREATE TABLE `invoicep` LIKE `invoice`;
ALTER TABLE `invoicep` ADD COLUMN `QValidTo` DATE NULL, ADD COLUMN `InvoiceID` INT NOT NULL DEFAULT 0;
CREATE TABLE `invoicep_d` LIKE `invoicep`;

CREATE TABLE `journals` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `Date` DATE NULL,
  `DateTime` DATE NULL,
  `DateTime_` TIME NULL,
  `CustomerID` INT NOT NULL DEFAULT 0,
  `Type` INT NOT NULL DEFAULT 0,
  `Currency` INT NOT NULL DEFAULT 1,
  `Amount` DOUBLE NOT NULL DEFAULT 0,
  `Issuedby` VARCHAR(255) NULL,
  `Remarks` TEXT NULL,
  `CurrentBal` DOUBLE NOT NULL DEFAULT 0,
  `LocationID` INT NOT NULL DEFAULT 1,
  `ToGCRate` DOUBLE NOT NULL DEFAULT 1,
  `LTID` INT NOT NULL DEFAULT 0,
  `LTType` INT NOT NULL DEFAULT 0,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `journals_d` LIKE `journals`;

CREATE TABLE `special_discounts` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `LocationID` INT NOT NULL DEFAULT 0,
  `Status` INT NOT NULL DEFAULT 1,
  `Discount` VARCHAR(32) NULL,
  `Currency` INT NOT NULL DEFAULT -1,
  `MinimumAmount` DOUBLE NOT NULL DEFAULT 0,
  `Desc` VARCHAR(255) NULL,
  `StartDate` DATE NULL,
  `StopDate` DATE NULL,
  `StartTime` TIME NULL,
  `StopTime` TIME NULL,
  `LastUpdate` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `special_items_discounts` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `LocationID` INT NOT NULL DEFAULT 0,
  `Status` INT NOT NULL DEFAULT 1,
  `Discount` VARCHAR(32) NULL,
  `Currency` INT NOT NULL DEFAULT -1,
  `MinimumQty` DOUBLE NOT NULL DEFAULT 0,
  `ItemType` INT NOT NULL DEFAULT 0,
  `ItemIDS` TEXT NULL,
  `Desc` VARCHAR(255) NULL,
  `StartDate` DATE NULL,
  `StopDate` DATE NULL,
  `StartTime` TIME NULL,
  `StopTime` TIME NULL,
  `LastUpdate` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Staff, departments, levels, attendance, appraisals and payroll
ALTER TABLE `staff` ADD COLUMN `MiddleName` VARCHAR(100) NULL,
  ADD COLUMN `Status` INT NOT NULL DEFAULT 1,
  ADD COLUMN `Sex` VARCHAR(8) NULL,
  ADD COLUMN `DateTime` DATETIME NULL,
  ADD COLUMN `RegisteredBy` INT NOT NULL DEFAULT 0,
  ADD COLUMN `Address` VARCHAR(255) NULL,
  ADD COLUMN `EmployeeNotes` TEXT NULL,
  ADD COLUMN `EmployeeID` VARCHAR(32) NULL,
  ADD COLUMN `GrossAnnualSalary` DOUBLE NOT NULL DEFAULT 0,
  ADD COLUMN `BasicSalary` DOUBLE NOT NULL DEFAULT 0,
  ADD COLUMN `BankName` VARCHAR(255) NULL,
  ADD COLUMN `BankAccount` VARCHAR(64) NULL,
  ADD COLUMN `SortCode` VARCHAR(64) NULL,
  ADD COLUMN `PFA` VARCHAR(255) NULL,
  ADD COLUMN `PSA` VARCHAR(255) NULL,
  ADD COLUMN `DateEmployed` DATE NULL,
  ADD COLUMN `DateOfBirth` DATE NULL,
  ADD COLUMN `PayrollItems` TEXT NULL,
  ADD COLUMN `PayrollValues` TEXT NULL;

ALTER TABLE `depts` ADD COLUMN `Functions` VARCHAR(255) NULL;

ALTER TABLE `level` ADD COLUMN `Grade` VARCHAR(32) NULL,
  ADD COLUMN `GrossAnnualSalary` DOUBLE NOT NULL DEFAULT 0,
  ADD COLUMN `BasicSalary` DOUBLE NOT NULL DEFAULT 0,
  ADD COLUMN `PayrollItems` TEXT NULL,
  ADD COLUMN `PayrollValues` TEXT NULL;

CREATE TABLE `staff_cust` (
  `__ID` INT NOT NULL,
  PRIMARY KEY (`__ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `staff_cust_fields` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `FieldName` VARCHAR(64) NOT NULL,
  `FieldLabel` VARCHAR(255) NULL,
  `DataType` VARCHAR(32) NOT NULL DEFAULT 'VARCHAR',
  `Length` INT NOT NULL DEFAULT 0,
  `ListValues` TEXT NULL,
  `ShowSearch` INT NOT NULL DEFAULT 0,
  `ShowView` INT NOT NULL DEFAULT 0,
  `DisplayOrder` INT NOT NULL DEFAULT 0,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ids of the payroll tables come from their AUTO_INCREMENT

CREATE TABLE `payrollitems` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `Type` INT NOT NULL DEFAULT 1,
  `Mode` INT NOT NULL DEFAULT 0,
  `Amount` DOUBLE NOT NULL DEFAULT 0,
  `Percent` FLOAT NOT NULL DEFAULT 0,
  `Qty` INT NOT NULL DEFAULT 1,
  `Name` VARCHAR(255) NULL,
  `Description` VARCHAR(255) NULL,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `payrollscheduleditems` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `Date` DATE NULL,
  `Date_` TIME NULL,
  `DateTime` DATE NULL,
  `DateTime_` TIME NULL,
  `Status` INT NOT NULL DEFAULT 0,
  `ScheduleID` INT NOT NULL DEFAULT 0,
  `StaffID` INT NOT NULL DEFAULT 0,
  `ItemID` INT NOT NULL DEFAULT 0,
  `Type` INT NOT NULL DEFAULT 0,
  `Mode` INT NOT NULL DEFAULT 0,
  `Amount` DOUBLE NOT NULL DEFAULT 0,
  `Percent` FLOAT NOT NULL DEFAULT 0,
  `Qty` INT NOT NULL DEFAULT 1,
  `Remark` VARCHAR(255) NULL,
  `UserID` INT NOT NULL DEFAULT 0,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `payrollschedules` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `DateTime` DATE NULL,
  `DateTime_` TIME NULL,
  `StaffID` INT NOT NULL DEFAULT 0,
  `GrossPay` DOUBLE NOT NULL DEFAULT 0,
  `TotalDeductions` DOUBLE NOT NULL DEFAULT 0,
  `UserID` INT NOT NULL DEFAULT 0,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `staffattendance` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `Date_` DATE NULL,
  `Time_` TIME NULL,
  `Type` INT NOT NULL DEFAULT 1,
  `StaffID` INT NOT NULL DEFAULT 0,
  `UserID` INT NOT NULL DEFAULT 0,
  PRIMARY KEY (`ID`),
  UNIQUE KEY `StaffTime` (`StaffID`, `Date_`, `Time_`, `Type`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- payroll item 1 is the basic salary (the code fills it from the staff record)
INSERT INTO `payrollitems` (`ID`, `Type`, `Mode`, `Qty`, `Name`, `Description`) VALUES (1, 1, 0, 1, 'Basic Salary', 'Basic periodic salary');

-- Accounting
CREATE TABLE `accounttypes` (
  `TypeID` INT NOT NULL,
  `TypeName` VARCHAR(100) NOT NULL,
  `BaseType` INT NOT NULL,
  `BaseName` VARCHAR(100) NOT NULL,
  PRIMARY KEY (`TypeID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `accounts` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `Code` VARCHAR(20) NOT NULL DEFAULT '',
  `Name` VARCHAR(150) NOT NULL DEFAULT '',
  `AccountType` INT NOT NULL DEFAULT 0,
  `Status` INT NOT NULL DEFAULT 1,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `account_journal` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `TransactionAmount` DOUBLE NOT NULL DEFAULT 0,
  `Description` VARCHAR(255) NULL,
  `ValueDate` DATE NULL,
  `JournalType` INT NOT NULL DEFAULT 0,
  `SourceID` INT NOT NULL DEFAULT 0,
  `ClosingEntry` INT NOT NULL DEFAULT 0,
  `UserID` INT NOT NULL DEFAULT 0,
  `DateTimeEntry` DATETIME NULL,
  PRIMARY KEY (`ID`),
  KEY `Source` (`SourceID`, `JournalType`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `account_entries` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `JournalID` INT NOT NULL,
  `AccountID` INT NOT NULL,
  `Mode` INT NOT NULL DEFAULT 0,
  `CType` INT NOT NULL DEFAULT 0,
  `Amount` DOUBLE NOT NULL DEFAULT 0,
  PRIMARY KEY (`ID`),
  KEY `JournalID` (`JournalID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `account_bal` (
  `AccountID` INT NOT NULL,
  `Date` DATE NOT NULL,
  `Balance` DOUBLE NOT NULL DEFAULT 0,
  PRIMARY KEY (`AccountID`, `Date`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `account_mapping` (
  `JournalType` INT NOT NULL,
  `TypeDescription` VARCHAR(150) NOT NULL DEFAULT '',
  `Debit` INT NOT NULL DEFAULT 0,
  `DebitMode` INT NOT NULL DEFAULT -1,
  `Debit2` INT NOT NULL DEFAULT 0,
  `Credit` INT NOT NULL DEFAULT 0,
  `CreditMode` INT NOT NULL DEFAULT -1,
  `Credit2` INT NOT NULL DEFAULT 0,
  PRIMARY KEY (`JournalType`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `account_netincome` (
  `startDate` DATE NOT NULL,
  `Date` DATE NOT NULL,
  `Balance` DOUBLE NOT NULL DEFAULT 0,
  PRIMARY KEY (`startDate`, `Date`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `sequences_id` (
  `Name` VARCHAR(50) NOT NULL,
  `ID` INT NOT NULL DEFAULT 0,
  PRIMARY KEY (`Name`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- the account types the statements read (TypeID) and their base types (1 assets, 2 liabilities,
-- 3 income, 4 tax, 5 expenses, 6 owners equity, 7 cost of goods sold: AccountingUtil.getModeForType
-- keeps 6 on the credit side and 7 on the debit side)
INSERT INTO `accounttypes` (`TypeID`, `TypeName`, `BaseType`, `BaseName`) VALUES
  (1, 'Fixed Assets', 1, 'Assets'), (2, 'Current Assets', 1, 'Assets'), (3, 'Non-current Assets', 1, 'Assets'),
  (4, 'Receivables', 1, 'Assets'), (5, 'Prepayments', 1, 'Assets'), (6, 'Bank and Cash', 1, 'Assets'),
  (7, 'Payables', 2, 'Liabilities'), (8, 'Current Liabilities', 2, 'Liabilities'), (9, 'Non-current Liabilities', 2, 'Liabilities'),
  (10, 'Cost of Revenue', 7, 'Cost of goods sold'), (11, 'Operational Expenses', 5, 'Expenses'), (12, 'Equity', 6, 'Owners Equity'),
  (13, 'Other Income', 3, 'Income'), (14, 'Revenue', 3, 'Income'), (15, 'Accumulated Depreciation', 1, 'Assets'),
  (16, 'Reserves', 6, 'Owners Equity'), (17, 'Other Expenses', 5, 'Expenses'), (18, 'Tax Expenses', 4, 'Tax'),
  (19, 'Drawings', 6, 'Owners Equity'), (20, 'Depreciation', 5, 'Expenses'), (21, 'Amortization', 5, 'Expenses'),
  (22, 'Dividends', 6, 'Owners Equity'), (23, 'Retained Earnings', 6, 'Owners Equity'), (24, 'Accumulated Amortization', 1, 'Assets'),
  (25, 'Intangible Assets', 1, 'Assets');

-- the accounts AccountJournalInitial posts the opening balances to, by ID, and the
-- disposal gain (19) and loss (20) that AccountCashFlowServlet reads by ID; a user's first account gets ID 21
INSERT INTO `accounts` (`ID`, `Name`, `AccountType`) VALUES
  (1, 'Fixed Assets', 1),
  (2, 'Receivables', 4),
  (3, 'Goods in Stock', 2),
  (4, 'Cash at Hand', 6),
  (5, 'Bank', 6),
  (6, 'Payables', 7),
  (15, 'Opening Balance', 12),
  (16, 'Raw-Material Stock', 2),
  (19, 'Gain on Disposal of Assets', 13),
  (20, 'Loss on Disposal of Assets', 17);

-- one row per journal type the code posts, unmapped until a user maps it (Account_Mapping);
-- -1 marks the types that have no second account
INSERT INTO `account_mapping` (`JournalType`, `TypeDescription`, `Debit2`, `Credit2`) VALUES
  (1, 'Expense paid from cash at hand', -1, -1),
  (2, 'Expense paid from a bank account', -1, -1),
  (3, 'Sales invoice (with its withholding tax)', 0, 0),
  (4, 'Cost of goods sold on a sales invoice', -1, -1),
  (5, 'Payment receipt in cash', -1, -1),
  (6, 'Payment receipt by other payment methods', -1, -1),
  (7, 'Bank lodgment of cash at hand', -1, -1),
  (8, 'Bank withdrawal', -1, -1),
  (9, 'Customer direct credit journal', -1, -1),
  (10, 'Customer direct debit journal', -1, -1),
  (11, 'Supplier direct credit journal', -1, -1),
  (12, 'Supplier direct debit journal', -1, -1),
  (13, 'Payment voucher to a supplier in cash', -1, -1),
  (14, 'Payment voucher to a supplier from a bank account', -1, -1),
  (17, 'Production intake', -1, -1),
  (18, 'Raw-material usage', -1, -1),
  (19, 'Stock returned to a supplier', -1, -1),
  (22, 'Change of stock cost price', -1, -1),
  (23, 'Stock adjustment', -1, -1),
  (24, 'Damaged stock moved to a warehouse bin', -1, -1),
  (27, 'Payment voucher to a customer in cash', -1, -1),
  (28, 'Payment voucher to a customer from a bank account', -1, -1),
  (29, 'Change of raw-material stock cost price', -1, -1),
  (30, 'Raw-material stock returned to a supplier', -1, -1),
  (31, 'Damaged raw-material stock moved to a warehouse bin', -1, -1),
  (32, 'Petty-cash fund added from cash at hand', -1, -1),
  (33, 'Petty-cash fund added from a bank account', -1, -1),
  (34, 'Petty-cash expense', -1, -1),
  (35, 'Product stock usage', -1, -1),
  (36, 'Raw-material stock adjustment', -1, -1),
  (37, 'Bank lodgment from other sources', -1, -1),
  (38, 'Sales tax/VAT on a sales invoice', -1, -1),
  (39, 'Payment voucher to others in cash', -1, -1),
  (40, 'Payment voucher to others from a bank account', -1, -1),
  (44, 'Stock intake (with its withholding tax)', 0, 0),
  (45, 'Raw-material intake (with its withholding tax)', 0, 0),
  (46, 'Sales value of return inwards', -1, -1),
  (47, 'Cost value of return inwards', -1, -1),
  (50, 'Bank to bank fund transfer', -1, -1),
  (51, 'Supplier service invoice (with its withholding tax)', 0, 0),
  (52, 'Prepayment from cash at hand', -1, -1),
  (53, 'Prepayment from a bank account', -1, -1),
  (54, 'Prepaid expense', -1, -1);

-- Customers, suppliers and purchase orders
CREATE TABLE `customers` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `OF_ID` VARCHAR(50) NULL,
  `Title` VARCHAR(20) NULL,
  `FirstName` VARCHAR(50) NULL,
  `MiddleName` VARCHAR(50) NULL,
  `LastName` VARCHAR(50) NULL,
  `Sex` VARCHAR(1) NULL,
  `Address` VARCHAR(250) NULL,
  `State_Region` VARCHAR(50) NULL,
  `Country` VARCHAR(100) NULL,
  `CompanyName` VARCHAR(150) NULL,
  `PhoneNumber` VARCHAR(20) NULL,
  `MobileNumber` VARCHAR(20) NULL,
  `Email` VARCHAR(100) NULL,
  `Website` VARCHAR(100) NULL,
  `Status` INT NOT NULL DEFAULT 1,
  `Photo` VARCHAR(255) NULL,
  `DateReg` DATE NULL,
  `DateOfBirth` DATE NULL,
  `CreditLimit` DOUBLE NOT NULL DEFAULT 0,
  `CurrentBal` DOUBLE NOT NULL DEFAULT 0,
  `PointBal` DOUBLE NOT NULL DEFAULT 0,
  `LastTransDate` DATE NULL,
  `LTID` INT NOT NULL DEFAULT 0,
  `LTType` INT NOT NULL DEFAULT 0,
  `Notes` TEXT NULL,
  `PriceDiscountLevel` INT NOT NULL DEFAULT 0,
  `PriceDiscountPercent` DOUBLE NOT NULL DEFAULT 0,
  `SDiscount` VARCHAR(255) NULL,
  `IADiscount` VARCHAR(255) NULL,
  `CanReceiveEmail` INT NOT NULL DEFAULT 1,
  `CanReceiveSMS` INT NOT NULL DEFAULT 1,
  `UserID` INT NOT NULL DEFAULT 0,
  `LocationID` INT NOT NULL DEFAULT 0,
  `ReferredBy` INT NOT NULL DEFAULT 0,
  `Password` VARCHAR(100) NULL,
  `CommisionCount` INT NOT NULL DEFAULT 0,
  `ContactName` VARCHAR(255) NULL,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `customers_cust` (
  `__ID` INT NOT NULL,
  PRIMARY KEY (`__ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `customers_cust_fields` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `FieldName` VARCHAR(64) NOT NULL,
  `FieldLabel` VARCHAR(255) NULL,
  `DataType` VARCHAR(20) NOT NULL DEFAULT 'VARCHAR',
  `Length` INT NOT NULL DEFAULT 255,
  `ListValues` TEXT NULL,
  `DisplayOrder` INT NOT NULL DEFAULT 0,
  `ShowWrite` INT NOT NULL DEFAULT 1,
  `ShowQuickForm` INT NOT NULL DEFAULT 0,
  `ShowSearch` INT NOT NULL DEFAULT 0,
  `ShowView` INT NOT NULL DEFAULT 0,
  `ShowOnPrintOut` INT NOT NULL DEFAULT 0,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `customers1` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `LocationID` INT NOT NULL DEFAULT 0,
  `Name` VARCHAR(255) NULL,
  `Address` VARCHAR(255) NULL,
  `Mobile` VARCHAR(50) NULL,
  `Email` VARCHAR(100) NULL,
  `DateTime` DATETIME NULL,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `customer_dlevel` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `Name` VARCHAR(100) NOT NULL,
  `PercentDiscount` DOUBLE NOT NULL DEFAULT 0,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `suppliers` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `ContactName` VARCHAR(50) NULL,
  `CompanyName` VARCHAR(150) NULL,
  `Address` VARCHAR(150) NULL,
  `State_Region` VARCHAR(50) NULL,
  `Country` VARCHAR(100) NULL,
  `PhoneNumber` VARCHAR(20) NULL,
  `MobileNumber` VARCHAR(20) NULL,
  `Email` VARCHAR(100) NULL,
  `Website` VARCHAR(100) NULL,
  `DateReg` DATETIME NULL,
  `Status` INT NOT NULL DEFAULT 1,
  `LocationID` INT NOT NULL DEFAULT 0,
  `SGLAM` INT NOT NULL DEFAULT 0,
  `CreditLimit` DOUBLE NOT NULL DEFAULT 0,
  `SCurrentBal` DOUBLE NOT NULL DEFAULT 0,
  `LastTransDate` DATE NULL,
  `Name` VARCHAR(255) NULL,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `suppliers_cust` (
  `__ID` INT NOT NULL,
  PRIMARY KEY (`__ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `suppliers_cust_fields` LIKE `customers_cust_fields`;

-- finance: bank accounts, lodgements, withdrawals, transfers, expenses, petty cash
CREATE TABLE `bankacc` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `Status` INT NOT NULL DEFAULT 1,
  `AccNumber` VARCHAR(64) NULL,
  `BankName` VARCHAR(255) NULL,
  `AccType` VARCHAR(64) NULL,
  `AccName` VARCHAR(255) NULL,
  `Currency` INT NOT NULL DEFAULT 1,
  `OpeningBal` DOUBLE NOT NULL DEFAULT 0,
  `CurrentBal` DOUBLE NOT NULL DEFAULT 0,
  `BLTID` INT NOT NULL DEFAULT 0,
  `BLTType` INT NOT NULL DEFAULT 0,
  `GLAM` INT NOT NULL DEFAULT 0,
  `LocationID` INT NOT NULL DEFAULT 0,
  `UserID` INT NOT NULL DEFAULT 0,
  `DateTime` DATETIME NULL,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `expense_category` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `Name` VARCHAR(255) NOT NULL,
  `Status` INT NOT NULL DEFAULT 1,
  `GLAM` INT NOT NULL DEFAULT 0,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `expense_subcategory` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `CategoryID` INT NOT NULL,
  `Name` VARCHAR(255) NOT NULL,
  `Status` INT NOT NULL DEFAULT 1,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `expensies` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `DateTime` DATETIME NULL,
  `DateTimeRegistered` DATE NULL,
  `DateTimeRegistered_` TIME NULL,
  `LocationID` INT NOT NULL DEFAULT 0,
  `Amount` DOUBLE NOT NULL DEFAULT 0,
  `Currency` INT NOT NULL DEFAULT 1,
  `ToGCRate` DOUBLE NOT NULL DEFAULT 1,
  `Purpose` TEXT NULL,
  `UserID` INT NOT NULL DEFAULT 0,
  `CategoryID` INT NOT NULL DEFAULT 0,
  `SubCategoryID` INT NOT NULL DEFAULT 0,
  `Approved` INT NOT NULL DEFAULT 0,
  `ApprovedBy` INT NOT NULL DEFAULT 0,
  `DateApproved` DATETIME NULL,
  `FundFrom` INT NOT NULL DEFAULT 0,
  `Beneficiary` VARCHAR(255) NULL,
  `SupplierID` INT NOT NULL DEFAULT 0,
  `BankWID` INT NOT NULL DEFAULT 0,
  `BankAccID` INT NOT NULL DEFAULT 0,
  `Comment` TEXT NULL,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `prepayments` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `DateTime` DATETIME NULL,
  `DateTimeRegistered` DATE NULL,
  `DateTimeRegistered_` TIME NULL,
  `LocationID` INT NOT NULL DEFAULT 0,
  `Amount` DOUBLE NOT NULL DEFAULT 0,
  `Currency` INT NOT NULL DEFAULT 1,
  `ToGCRate` DOUBLE NOT NULL DEFAULT 1,
  `Purpose` TEXT NULL,
  `UserID` INT NOT NULL DEFAULT 0,
  `FundFrom` INT NOT NULL DEFAULT 0,
  `Beneficiary` VARCHAR(255) NULL,
  `ExpenseIDs` TEXT NULL,
  `BankAccID` INT NOT NULL DEFAULT 0,
  `Approved` INT NOT NULL DEFAULT 0,
  `GLAM` INT NOT NULL DEFAULT 0,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `bankwithdraws` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `DateTime` DATE NULL,
  `DateTime_` TIME NULL,
  `DateWithDrawn` DATE NULL,
  `Currency` INT NOT NULL DEFAULT 1,
  `ToGCRate` DOUBLE NOT NULL DEFAULT 1,
  `Amount` DOUBLE NOT NULL DEFAULT 0,
  `Beneficiary` VARCHAR(255) NULL,
  `BankAccID` INT NOT NULL DEFAULT 0,
  `RefNo` VARCHAR(255) NULL,
  `UserID` INT NOT NULL DEFAULT 0,
  `Notes` TEXT NULL,
  `LocationID` INT NOT NULL DEFAULT 0,
  `BCurrentBal` DOUBLE NOT NULL DEFAULT 0,
  `BLTID` INT NOT NULL DEFAULT 0,
  `BLTType` INT NOT NULL DEFAULT 0,
  `IsExpense` INT NOT NULL DEFAULT 0,
  `Approved` INT NOT NULL DEFAULT 0,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `bankedcash` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `DateTime` DATE NULL,
  `DateTime_` TIME NULL,
  `DateDeposited` DATE NULL,
  `DateCashReceived` DATE NULL,
  `Currency` INT NOT NULL DEFAULT 1,
  `ToGCRate` DOUBLE NOT NULL DEFAULT 1,
  `Amount` DOUBLE NOT NULL DEFAULT 0,
  `Depositor` VARCHAR(255) NULL,
  `BankAccID` INT NOT NULL DEFAULT 0,
  `RefNo` VARCHAR(255) NULL,
  `BankBranch` VARCHAR(255) NULL,
  `RegBy` INT NOT NULL DEFAULT 0,
  `UserID` INT NOT NULL DEFAULT 0,
  `Notes` TEXT NULL,
  `LocationID` INT NOT NULL DEFAULT 0,
  `BCurrentBal` DOUBLE NOT NULL DEFAULT 0,
  `BLTID` INT NOT NULL DEFAULT 0,
  `BLTType` INT NOT NULL DEFAULT 0,
  `Approved` INT NOT NULL DEFAULT 0,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `banktransfers` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `DateTime` DATE NULL,
  `DateTime_` TIME NULL,
  `DateTransfered` DATE NULL,
  `Currency` INT NOT NULL DEFAULT 1,
  `ToGCRate` DOUBLE NOT NULL DEFAULT 1,
  `Amount` DOUBLE NOT NULL DEFAULT 0,
  `RefNo` VARCHAR(255) NULL,
  `UserID` INT NOT NULL DEFAULT 0,
  `Notes` TEXT NULL,
  `LocationID` INT NOT NULL DEFAULT 0,
  `BankAccID` INT NOT NULL DEFAULT 0,
  `Type` INT NOT NULL DEFAULT 0,
  `INOUTID` INT NOT NULL DEFAULT 0,
  `BCurrentBal` DOUBLE NOT NULL DEFAULT 0,
  `BLTID` INT NOT NULL DEFAULT 0,
  `BLTType` INT NOT NULL DEFAULT 0,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `pettycash` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `UserID` INT NOT NULL,
  `CurrentBal` DOUBLE NOT NULL DEFAULT 0,
  `LTID` INT NOT NULL DEFAULT 0,
  `LastTransDate` DATETIME NULL,
  `LocationID` INT NOT NULL DEFAULT 0,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `pettycashitem` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `UserID` INT NOT NULL DEFAULT 0,
  `DateTime` DATE NULL,
  `DateTime_` TIME NULL,
  `Date` DATE NULL,
  `LocationID` INT NOT NULL DEFAULT 0,
  `Type` INT NOT NULL DEFAULT 0,
  `Amount` DOUBLE NOT NULL DEFAULT 0,
  `Currency` INT NOT NULL DEFAULT 1,
  `ToGCRate` DOUBLE NOT NULL DEFAULT 1,
  `Purpose` TEXT NULL,
  `CategoryID` INT NOT NULL DEFAULT 0,
  `SubCategoryID` INT NOT NULL DEFAULT 0,
  `LTID` INT NOT NULL DEFAULT 0,
  `CurrentBal` DOUBLE NOT NULL DEFAULT 0,
  `Approved` INT NOT NULL DEFAULT 0,
  `BankWID` INT NOT NULL DEFAULT 0,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Administration

ALTER TABLE `users` MODIFY `UID` INT NOT NULL AUTO_INCREMENT;
ALTER TABLE `users` ADD COLUMN IF NOT EXISTS `DateUACreated` DATETIME NULL, ADD COLUMN IF NOT EXISTS `UACreatedBy` INT NOT NULL DEFAULT 0;
ALTER TABLE `staff` ADD COLUMN IF NOT EXISTS `Sex` VARCHAR(16) NULL, ADD COLUMN IF NOT EXISTS `MiddleName` VARCHAR(100) NULL,
  ADD COLUMN IF NOT EXISTS `Address` TEXT NULL, ADD COLUMN IF NOT EXISTS `DateOfBirth` DATE NULL;
ALTER TABLE `off_locations` ADD COLUMN IF NOT EXISTS `Address` TEXT NULL, ADD COLUMN IF NOT EXISTS `PhoneNumber` VARCHAR(255) NULL,
  ADD COLUMN IF NOT EXISTS `OfficeEmail` VARCHAR(255) NULL, ADD COLUMN IF NOT EXISTS `OfficeWebsite` VARCHAR(255) NULL;
-- the company-info form shows these as they are: the first-start row gets '' (the column default)
ALTER TABLE `companyinfo` ADD COLUMN IF NOT EXISTS `State_Region` VARCHAR(100) NULL DEFAULT '', ADD COLUMN IF NOT EXISTS `CompanySlogan` VARCHAR(255) NULL DEFAULT '',
  ADD COLUMN IF NOT EXISTS `LegalRNo` VARCHAR(64) NULL DEFAULT '', ADD COLUMN IF NOT EXISTS `Services` TEXT NULL DEFAULT '', ADD COLUMN IF NOT EXISTS `ContactName` VARCHAR(255) NULL DEFAULT '',
  ADD COLUMN IF NOT EXISTS `OfficePhone` VARCHAR(64) NULL DEFAULT '', ADD COLUMN IF NOT EXISTS `MobilePhone` VARCHAR(64) NULL DEFAULT '', ADD COLUMN IF NOT EXISTS `Fax` VARCHAR(64) NULL,
  ADD COLUMN IF NOT EXISTS `Website` VARCHAR(255) NULL DEFAULT '';

CREATE TABLE `prepriv` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `UserID` INT NOT NULL DEFAULT 0,
  `Description` VARCHAR(255) NULL,
  `Modules` TEXT NULL,
  `DateTimeCreated` DATETIME NULL,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

ALTER TABLE `companypref` ADD COLUMN IF NOT EXISTS `lang` VARCHAR(16) NOT NULL DEFAULT 'en', ADD COLUMN IF NOT EXISTS `AllowAccessAPI` INT NOT NULL DEFAULT 0,
  ADD COLUMN IF NOT EXISTS `forcessl` INT NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS `BackupFrequency` INT NOT NULL DEFAULT 120,
  ADD COLUMN IF NOT EXISTS `SendSMSStaffBirthday` INT NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS `SMSStaffBirthday` TEXT NULL DEFAULT '',
  ADD COLUMN IF NOT EXISTS `SendMailStaffBirthday` INT NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS `MailStaffBirthdaySubject` VARCHAR(255) NULL DEFAULT '',
  ADD COLUMN IF NOT EXISTS `MailStaffBirthday` TEXT NULL DEFAULT '', ADD COLUMN IF NOT EXISTS `SendSMSCustomerBirthday` INT NOT NULL DEFAULT 0,
  ADD COLUMN IF NOT EXISTS `SMSCustomerBirthday` TEXT NULL DEFAULT '', ADD COLUMN IF NOT EXISTS `SendMailCustomerBirthday` INT NOT NULL DEFAULT 0,
  ADD COLUMN IF NOT EXISTS `MailCustomerBirthdaySubject` VARCHAR(255) NULL DEFAULT '', ADD COLUMN IF NOT EXISTS `MailCustomerBirthday` TEXT NULL DEFAULT '';

-- the custom-fields screens register fields without a length (dates, numbers) as NULL
ALTER TABLE `customers_cust_fields` MODIFY `Length` INT NULL;
ALTER TABLE `suppliers_cust_fields` MODIFY `Length` INT NULL;
ALTER TABLE `staff_cust_fields` MODIFY `Length` INT NULL;
ALTER TABLE `invoice_cust_fields` MODIFY `Length` INT NULL;
ALTER TABLE `rawmaterials_cust_fields` MODIFY `Length` INT NULL;
ALTER TABLE `invoice_cust_fields` ADD COLUMN IF NOT EXISTS `EditOnPrintPage` INT NOT NULL DEFAULT 0,
  ADD COLUMN IF NOT EXISTS `PrintableOnPrintPage` INT NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS `DisplayPosition` INT NOT NULL DEFAULT 0;

CREATE TABLE `services` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `Name` VARCHAR(255) NOT NULL,
  `Description` TEXT NULL,
  `Price` DOUBLE NOT NULL DEFAULT 0,
  `Status` INT NOT NULL DEFAULT 1,
  `Taxable` INT NOT NULL DEFAULT 1,
  `Barcode` VARCHAR(64) NULL,
  `LocationID` INT NOT NULL DEFAULT 0,
  `CategoryID` INT NOT NULL DEFAULT 1,
  `ThumbImage` VARCHAR(255) NULL,
  `Image1` VARCHAR(255) NULL,
  `Image2` VARCHAR(255) NULL,
  `Image3` VARCHAR(255) NULL,
  `Image4` VARCHAR(255) NULL,
  `SDiscount` TEXT NULL,
  `PriceVariations` TEXT NULL,
  `RCustomerPrice` VARCHAR(64) NULL,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `services_cust` (
  `__ID` INT NOT NULL,
  PRIMARY KEY (`__ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `services_cust_fields` LIKE `customers_cust_fields`;

-- the custom-field tables of proforma invoices and purchase orders (Admin_Sett_CustFields4, 9)
CREATE TABLE IF NOT EXISTS `invoicep_cust` (
  `__ID` INT NOT NULL,
  PRIMARY KEY (`__ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `invoicep_cust_fields` LIKE `invoice_cust_fields`;
CREATE TABLE IF NOT EXISTS `porder_b_cust` (
  `__ID` INT NOT NULL,
  PRIMARY KEY (`__ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `porder_b_cust_fields` LIKE `invoice_cust_fields`;

-- custom modules: each one a table `ds_...` of its own, its fields and the users allowed to use it
ALTER TABLE `shareddatabase` ADD COLUMN IF NOT EXISTS `TableName` VARCHAR(64) NULL, ADD COLUMN IF NOT EXISTS `DateCreated` DATETIME NULL,
  ADD COLUMN IF NOT EXISTS `UseTemplate` INT NOT NULL DEFAULT 0;

CREATE TABLE `shareddatabase_fields` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `TableID` INT NOT NULL,
  `FieldName` VARCHAR(64) NOT NULL,
  `FieldLabel` VARCHAR(255) NULL,
  `DataType` INT NOT NULL DEFAULT 1,
  `FieldHint` VARCHAR(255) NULL,
  `FieldGroup` VARCHAR(255) NULL,
  `Required` INT NOT NULL DEFAULT 0,
  `Editable` INT NOT NULL DEFAULT 0,
  `Searchable` INT NOT NULL DEFAULT 0,
  `ShowinView` INT NOT NULL DEFAULT 0,
  `ListValues` TEXT NULL,
  `DisplayOrder` INT NOT NULL DEFAULT 0,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `shareddatabase_users` (
  `TableID` INT NOT NULL,
  `UID` INT NOT NULL,
  `A` INT NOT NULL DEFAULT 0,
  `E` INT NOT NULL DEFAULT 0,
  `D` INT NOT NULL DEFAULT 0,
  `V` INT NOT NULL DEFAULT 0,
  PRIMARY KEY (`TableID`, `UID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- the account key that the database tools (OnlineDatabaseZero...) ask for outside hosted mode
CREATE TABLE `key` (
  `Key` VARCHAR(255) NOT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Hotel rooms, storefront, service requests and the background tasks

CREATE TABLE `ht_room_type` (
  `TypeSN` INT NOT NULL AUTO_INCREMENT,
  `Name` VARCHAR(100) NULL,
  `Description` TEXT NULL,
  `LocationID` INT NOT NULL DEFAULT 0,
  `ThumbImage` VARCHAR(255) NULL,
  PRIMARY KEY (`TypeSN`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `ht_rooms` (
  `RoomCode` VARCHAR(20) NOT NULL,
  `TypeNo` INT NOT NULL DEFAULT 0,
  `Status` INT NOT NULL DEFAULT 1,
  `Condition` VARCHAR(150) NULL,
  `UsageStatus` INT NOT NULL DEFAULT 1,
  `CurrentCustomerID` INT NOT NULL DEFAULT 0,
  `CurrentCheckinDate` DATETIME NULL,
  PRIMARY KEY (`RoomCode`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `ht_room_usagelog` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `Action` INT NOT NULL DEFAULT 0,
  `Date_` DATE NULL,
  `Time_` TIME NULL,
  `RoomCode` VARCHAR(20) NULL,
  `CustomerID` INT NOT NULL DEFAULT 0,
  `UserID` INT NOT NULL DEFAULT 0,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `ht_boooking` (
  `TypeSN` INT NOT NULL AUTO_INCREMENT,
  `Name` VARCHAR(100) NULL,
  `Description` TEXT NULL,
  `LocationID` INT NOT NULL DEFAULT 0,
  `ThumbImage` VARCHAR(255) NULL,
  `CustomerID` INT NOT NULL DEFAULT 0,
  `Status` INT NOT NULL DEFAULT 0,
  PRIMARY KEY (`TypeSN`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `storefront_config` (
  `s_configid` INT NOT NULL,
  `s_Template` INT NOT NULL DEFAULT 0,
  `s_UserID` INT NOT NULL DEFAULT 0,
  `s_ItemDisplayType` INT NOT NULL DEFAULT 2,
  `s_ShowItemWithUnits` INT NOT NULL DEFAULT 0,
  `s_ShowItemQty` INT NOT NULL DEFAULT 0,
  `s_ForceCustomerReg` INT NOT NULL DEFAULT 0,
  `s_ShowItemPrice` INT NOT NULL DEFAULT 0,
  `s_AllowItemOrderPlacement` INT NOT NULL DEFAULT 0,
  `s_AllowCustomerRegLogin` INT NOT NULL DEFAULT 0,
  `s_ItemsPerPage` INT NOT NULL DEFAULT 50,
  `s_WareHouseIDs` VARCHAR(255) NULL,
  `s_Logo` VARCHAR(255) NULL,
  `s_HomeBanner` VARCHAR(255) NULL,
  `s_StoreName` VARCHAR(200) NULL,
  `s_StoreSlogan` VARCHAR(255) NULL,
  `s_Address` TEXT NULL,
  `s_ContactPhoneNumber` VARCHAR(50) NULL,
  `s_ContactEmail` VARCHAR(100) NULL,
  `s_facebook` VARCHAR(100) NULL,
  `s_instagram` VARCHAR(100) NULL,
  `s_twitter` VARCHAR(100) NULL,
  `s_whatsapp` VARCHAR(100) NULL,
  `s_youtube` VARCHAR(100) NULL,
  PRIMARY KEY (`s_configid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `payment_gateways` (
  `Gw_No` INT NOT NULL AUTO_INCREMENT,
  `Status` INT NOT NULL DEFAULT 0,
  `Name` VARCHAR(100) NULL,
  `SKey` VARCHAR(255) NULL,
  `PKey` VARCHAR(255) NULL,
  `Desc` TEXT NULL,
  `Instruction` TEXT NULL,
  PRIMARY KEY (`Gw_No`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- the gateways the program numbers itself (StorefrontServlet, MarkPaidServlet); no page creates one,
-- an owner switches one on and enters its keys on SF_EditPGateway
INSERT INTO `payment_gateways` (`Gw_No`, `Status`, `Name`, `SKey`, `PKey`, `Desc`, `Instruction`) VALUES
  (1, 0, 'Pay on Delivery', '', '', '', ''),
  (2, 0, 'Bank Transfer', '', '', '', ''),
  (3, 0, 'Paystack', '', '', '', ''),
  (4, 0, 'Flutterwave', '', '', '', '');

CREATE TABLE `shipping_locations_cost` (
  `SN` INT NOT NULL AUTO_INCREMENT,
  `s_configid` INT NOT NULL DEFAULT 0,
  `Status` INT NOT NULL DEFAULT 1,
  `Cost` DOUBLE NOT NULL DEFAULT 0,
  `Name` VARCHAR(200) NULL,
  `LocationID` INT NOT NULL DEFAULT 0,
  PRIMARY KEY (`SN`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `online_payments` (
  `SN` INT NOT NULL AUTO_INCREMENT,
  `Status` INT NOT NULL DEFAULT 0,
  `datetime` DATE NULL,
  `datetime_` TIME NULL,
  `LocationID` INT NOT NULL DEFAULT 0,
  `CustomerID` INT NOT NULL DEFAULT 0,
  `QuotationID` INT NOT NULL DEFAULT 0,
  `InvoiceID` INT NOT NULL DEFAULT 0,
  `Amount` DOUBLE NOT NULL DEFAULT 0,
  `Currency` VARCHAR(10) NULL,
  `Desc` VARCHAR(255) NULL,
  `gw_no` INT NOT NULL DEFAULT 0,
  `gw_txid` VARCHAR(50) NOT NULL DEFAULT '',
  `gw_status` VARCHAR(50) NOT NULL DEFAULT '',
  `gw_message` VARCHAR(150) NULL,
  `IP` VARCHAR(50) NULL,
  PRIMARY KEY (`SN`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Customers, suppliers and purchase orders: supplier journals
ALTER TABLE `suppliers` ADD COLUMN `SLTID` INT NOT NULL DEFAULT 0, ADD COLUMN `SLTType` INT NOT NULL DEFAULT 0;

CREATE TABLE `supp_journals` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `Date` DATE NULL,
  `DateTime` DATE NULL,
  `DateTime_` TIME NULL,
  `SupplierID` INT NOT NULL DEFAULT 0,
  `Type` INT NOT NULL DEFAULT 0,
  `Currency` INT NOT NULL DEFAULT 0,
  `Amount` DOUBLE NOT NULL DEFAULT 0,
  `Issuedby` VARCHAR(100) NULL,
  `Remarks` TEXT NULL,
  `SCurrentBal` DOUBLE NOT NULL DEFAULT 0,
  `LocationID` INT NOT NULL DEFAULT 0,
  `ToGCRate` DOUBLE NOT NULL DEFAULT 1,
  `SLTID` INT NOT NULL DEFAULT 0,
  `SLTType` INT NOT NULL DEFAULT 0,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Dashboards: announcements, to-dos, internal mail, payment vouchers, quotations, journals, product stocks
CREATE TABLE `userannouncements` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `Subject` VARCHAR(255) NULL,
  `Body` TEXT NULL,
  `LocationID` INT NOT NULL DEFAULT 0,
  `ShowFrom` DATETIME NULL,
  `ShowTo` DATETIME NULL,
  `UserID` INT NOT NULL DEFAULT 0,
  `LastUpdate` DATETIME NULL,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `pvoucher` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `Date` DATE NULL,
  `DateTime` DATETIME NULL,
  `DateRegistered` DATE NULL,
  `DateRegistered_` TIME NULL,
  `LocationID` INT NOT NULL DEFAULT 0,
  `Amount` DOUBLE NOT NULL DEFAULT 0,
  `Currency` INT NOT NULL DEFAULT 0,
  `ToGCRate` DOUBLE NOT NULL DEFAULT 1,
  `Purpose` VARCHAR(255) NULL,
  `Receiver` VARCHAR(255) NULL,
  `Mode` INT NOT NULL DEFAULT 0,
  `BankInfo` VARCHAR(255) NULL,
  `PaymentMadeBy` VARCHAR(255) NULL,
  `UserID` INT NOT NULL DEFAULT 0,
  `CategoryID` INT NOT NULL DEFAULT 0,
  `SubCategoryID` INT NOT NULL DEFAULT 0,
  `SupplierID` INT NOT NULL DEFAULT 0,
  `Approved` INT NOT NULL DEFAULT 0,
  `ApprovedBy` INT NOT NULL DEFAULT 0,
  `DateApproved` DATETIME NULL,
  `BLTID` INT NOT NULL DEFAULT 0,
  `SLTID` INT NOT NULL DEFAULT 0,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

ALTER TABLE `bankedcash` ADD COLUMN IF NOT EXISTS `FundSource` INT NOT NULL DEFAULT 0;

-- Dashboards: the month's sales target (in the global currency) of a user, or of an office location (UserID 0),
-- that the sales target widgets (Target_User_View, Target_Location_View) set against the month's invoiced sales
CREATE TABLE `sales_targets` (
  `Year` INT NOT NULL,
  `Month` INT NOT NULL,
  `UserID` INT NOT NULL DEFAULT 0,
  `LocationID` INT NOT NULL DEFAULT 0,
  `Amount` DOUBLE NOT NULL DEFAULT 0,
  PRIMARY KEY (`Year`,`Month`,`UserID`,`LocationID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- products and stock
CREATE TABLE `products` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `Name` VARCHAR(255) NOT NULL,
  `Description` TEXT NULL,
  `Measure` VARCHAR(20) NULL,
  `MeasureC` VARCHAR(255) NOT NULL DEFAULT '',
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

-- the id that INSERT ... `ID`=seq_next_val('table') takes: NULL lets AUTO_INCREMENT assign it (read back by LAST_INSERT_ID())
CREATE FUNCTION IF NOT EXISTS `seq_next_val`(`seq_name` VARCHAR(64)) RETURNS INT DETERMINISTIC NO SQL RETURN NULL;

CREATE TABLE `stocks_adj` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `StockID` INT NOT NULL,
  `Type` INT NOT NULL DEFAULT 0,
  `DateTime` DATE NULL,
  `DateTime_` TIME NULL,
  `Qty` DOUBLE NOT NULL DEFAULT 0,
  `Remarks` TEXT NULL,
  `UserID` INT NULL,
  `UnitsInStock` DOUBLE NOT NULL DEFAULT 0,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
ALTER TABLE `stocks` ADD COLUMN `DateOfChange` DATE NULL;

-- User tools: to-dos, internal memos, mail templates and schedules
CREATE TABLE `todo` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `UserID` INT NOT NULL,
  `Date` DATETIME NULL,
  `EndDate` DATETIME NULL,
  `Todo` VARCHAR(255) NULL,
  `DateDone` DATETIME NULL,
  `Comment` VARCHAR(255) NULL,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `message` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `DateTime` DATE NULL,
  `DateTime_` TIME NULL,
  `SenderID` INT NOT NULL DEFAULT 0,
  `Name` VARCHAR(255) NULL,
  `ReceiverID` INT NOT NULL DEFAULT 0,
  `Subject` VARCHAR(255) NULL,
  `Path` VARCHAR(255) NULL,
  `Status` INT NOT NULL DEFAULT 0,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `messagesent` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `DateTime` DATE NULL,
  `DateTime_` TIME NULL,
  `SenderID` INT NOT NULL DEFAULT 0,
  `ReceiverIDS` TEXT NULL,
  `Subject` VARCHAR(255) NULL,
  `Path` VARCHAR(255) NULL,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `mailtemplate` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `DateTime` DATETIME NULL,
  `SenderID` INT NOT NULL DEFAULT 0,
  `Name` VARCHAR(255) NULL,
  `Path` VARCHAR(255) NULL,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `mailschedules` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `UserID` INT NOT NULL,
  `Description` VARCHAR(255) NULL,
  `ScheduleDateTime` DATETIME NULL,
  `Min` VARCHAR(255) NULL,
  `Hou` VARCHAR(255) NULL,
  `Day` VARCHAR(255) NULL,
  `WeD` VARCHAR(255) NULL,
  `Mon` VARCHAR(255) NULL,
  `SendUsing` VARCHAR(16) NULL,
  `Subject` VARCHAR(255) NULL,
  `Message` TEXT NULL,
  `ToField` VARCHAR(255) NULL,
  `CustomQuery` TEXT NULL,
  `DateTimeLastExecuted` DATETIME NULL,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- the user's own settings (User_Settings_Edit)
ALTER TABLE `users_cust`
  ADD COLUMN `UITheme` VARCHAR(64) NOT NULL DEFAULT '',
  ADD COLUMN `PCurrency` INT NOT NULL DEFAULT 0,
  ADD COLUMN `ShowSignature` INT NOT NULL DEFAULT 0,
  ADD COLUMN `Signature` TEXT NULL,
  ADD COLUMN `DashBoardGadgets` TEXT NULL,
  ADD COLUMN `DailyReportItems` TEXT NULL,
  ADD COLUMN `NotificationItems` TEXT NULL,
  ADD COLUMN `NotificationSMSs` TEXT NULL,
  ADD COLUMN `NotificationEMAILs` TEXT NULL,
  ADD COLUMN `UserPrintLayout` INT NOT NULL DEFAULT -1,
  ADD COLUMN `UserPrintLayout2` INT NOT NULL DEFAULT -1,
  ADD COLUMN `UserPrintLayout3` INT NOT NULL DEFAULT -1,
  ADD COLUMN `UserPrintLayout4` INT NOT NULL DEFAULT -1,
  ADD COLUMN `UserPrintLayout5` INT NOT NULL DEFAULT -1,
  ADD COLUMN `AutoPrintAfterTransactions` INT NOT NULL DEFAULT 0,
  ADD COLUMN `CanChat` INT NOT NULL DEFAULT 0;

-- Staff, departments, levels, attendance, appraisals and payroll: appraisals, achievements, leave
CREATE TABLE `appraisals` (
  `AID` INT NOT NULL AUTO_INCREMENT,
  `DeptID` INT NOT NULL DEFAULT 0,
  `Scale` INT NOT NULL DEFAULT 1,
  `Title` VARCHAR(150) NULL,
  `Preamble` TEXT NULL,
  `Section1Title` VARCHAR(150) NULL,
  `Section1Preamble` TEXT NULL,
  `Section2Title` VARCHAR(150) NULL,
  `Section2Preamble` TEXT NULL,
  `Section3Title` VARCHAR(150) NULL,
  `Section3Preamble` TEXT NULL,
  `HasResult` INT NOT NULL DEFAULT 0,
  PRIMARY KEY (`AID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `appraisal_q` (
  `QID` INT NOT NULL AUTO_INCREMENT,
  `AID` INT NOT NULL DEFAULT 0,
  `Section` INT NOT NULL DEFAULT 1,
  `HeadingTitle` VARCHAR(150) NULL,
  `Question` VARCHAR(500) NULL,
  PRIMARY KEY (`QID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `appraisal_r` (
  `RID` INT NOT NULL AUTO_INCREMENT,
  `AID` INT NOT NULL DEFAULT 0,
  `StaffID` INT NOT NULL DEFAULT 0,
  `SStaffID` INT NOT NULL DEFAULT 0,
  `From` DATE NULL,
  `To` DATE NULL,
  `DateOfRequest` DATE NULL,
  PRIMARY KEY (`RID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `appraisal_r_a` (
  `RID` INT NOT NULL,
  `QID` INT NOT NULL,
  `A` INT NOT NULL DEFAULT 0,
  `SA` INT NOT NULL DEFAULT 0,
  PRIMARY KEY (`RID`, `QID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `appraisal_r_dg` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `RID` INT NOT NULL DEFAULT 0,
  `Goal` VARCHAR(255) NULL,
  `Priority` VARCHAR(64) NULL,
  `TargetDates` VARCHAR(64) NULL,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `achievements` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `UserID` INT NOT NULL DEFAULT 0,
  `LocationID` INT NOT NULL DEFAULT 0,
  `Date` DATE NULL,
  `DateTime` DATETIME NULL,
  `Achievements` TEXT NULL,
  `Challenges` TEXT NULL,
  `ProposedSolutions` TEXT NULL,
  `Comments` TEXT NULL,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `staffleave` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `StaffID` INT NOT NULL DEFAULT 0,
  `LocationID` INT NOT NULL DEFAULT 0,
  `LeaveType` INT NOT NULL DEFAULT 1,
  `DateOfRequest` DATETIME NULL,
  `DaysRequested` INT NOT NULL DEFAULT 0,
  `StartDate` DATE NULL,
  `EndDate` DATE NULL,
  `DaysAlreadyObserved` INT NOT NULL DEFAULT 0,
  `ReasonForLeave` TEXT NULL,
  `HOD_Supervisor_Remarks` TEXT NULL,
  `WrittenBy` INT NOT NULL DEFAULT 0,
  `ApprovalStatus` INT NOT NULL DEFAULT 0,
  `DateApproved` DATETIME NULL,
  `ApprovedBy` INT NULL,
  `Approval_Denial_Comment` VARCHAR(255) NULL,
  `HR_Office_Comment` TEXT NULL,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- products and stock: transfers and usage
CREATE TABLE `stocktransfer` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `SSID` INT NOT NULL,
  `DSID` INT NOT NULL,
  `Qty` DOUBLE NOT NULL DEFAULT 0,
  `Currency` INT NOT NULL DEFAULT 0,
  `UnitCostPrice` DOUBLE NOT NULL DEFAULT 0,
  `ToGCRate` DOUBLE NOT NULL DEFAULT 1,
  `Remarks` TEXT NULL,
  `DateTransfered` DATE NULL,
  `DateTime` DATE NULL,
  `DateTime_` TIME NULL,
  `UserID` INT NULL,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `stock_used_b` (
  `ID_` INT NOT NULL AUTO_INCREMENT,
  `BatchRefNo` VARCHAR(50) NULL,
  `DateTime` DATE NULL,
  `DateTime_` TIME NULL,
  `DateEntry` DATE NULL,
  `DateEntry_` TIME NULL,
  `ANotes` TEXT NULL,
  `UserID` INT NULL,
  PRIMARY KEY (`ID_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `stock_used` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `BatchID` INT NOT NULL,
  `StockID` INT NOT NULL,
  `Note` TEXT NULL,
  `Qty` DOUBLE NOT NULL DEFAULT 0,
  `Currency` INT NOT NULL DEFAULT 0,
  `ToGCRate` DOUBLE NOT NULL DEFAULT 1,
  `UnitCostPrice` DOUBLE NOT NULL DEFAULT 0,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `stocks_bin` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `StockID` INT NOT NULL,
  `DateTime` DATE NULL,
  `DateTime_` TIME NULL,
  `Qty` DOUBLE NOT NULL DEFAULT 0,
  `UnitCostPrice` DOUBLE NOT NULL DEFAULT 0,
  `Currency` INT NOT NULL DEFAULT 0,
  `ToGCRate` DOUBLE NOT NULL DEFAULT 1,
  `IsAsset` INT NOT NULL DEFAULT 0,
  `Remarks` TEXT NULL,
  `UserID` INT NULL,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Accounting: payment vouchers (party, bank and ledger chain columns, approval comment)
ALTER TABLE `pvoucher` ADD COLUMN IF NOT EXISTS `CustomerID` INT NOT NULL DEFAULT 0,
  ADD COLUMN IF NOT EXISTS `BankAccID` INT NOT NULL DEFAULT 0,
  ADD COLUMN IF NOT EXISTS `BLTType` INT NOT NULL DEFAULT 0,
  ADD COLUMN IF NOT EXISTS `BCurrentBal` DOUBLE NOT NULL DEFAULT 0,
  ADD COLUMN IF NOT EXISTS `SLTType` INT NOT NULL DEFAULT 0,
  ADD COLUMN IF NOT EXISTS `SCurrentBal` DOUBLE NOT NULL DEFAULT 0,
  ADD COLUMN IF NOT EXISTS `LTID` INT NOT NULL DEFAULT 0,
  ADD COLUMN IF NOT EXISTS `LTType` INT NOT NULL DEFAULT 0,
  ADD COLUMN IF NOT EXISTS `CurrentBal` DOUBLE NOT NULL DEFAULT 0,
  ADD COLUMN IF NOT EXISTS `SupplierJournalID` INT NOT NULL DEFAULT 0,
  ADD COLUMN IF NOT EXISTS `Comment` VARCHAR(255) NULL,
  MODIFY COLUMN `ApprovedBy` INT NULL;

-- Raw materials: transfers, usage, bins, stock views, prices, demand

ALTER TABLE `stocks_rawm` ADD COLUMN `DateOfChange` DATE NULL;

-- finance: lodgement approval and fund source; petty cash funding by bank, fixed assets, loans
ALTER TABLE `bankedcash` ADD COLUMN IF NOT EXISTS `FundSource` INT NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS `ApprovedBy` INT NULL,
  ADD COLUMN IF NOT EXISTS `DateApproved` DATETIME NULL, ADD COLUMN IF NOT EXISTS `Comment` TEXT NULL;
ALTER TABLE `pettycashitem` ADD COLUMN IF NOT EXISTS `BankAccID` INT NOT NULL DEFAULT 0;
-- one petty cash account a user ("insert ignore" opens it)
ALTER TABLE `pettycash` ADD UNIQUE KEY IF NOT EXISTS `UserID` (`UserID`);

-- Hotel rooms, storefront, service requests and the background tasks: notifications and service bookings
ALTER TABLE `notificationqueue` ADD COLUMN `CreatedTime` DATETIME NOT NULL DEFAULT (UTC_TIMESTAMP());

CREATE TABLE `servicebooking` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `LocationID` INT NOT NULL DEFAULT 0,
  `StaffID` INT NOT NULL DEFAULT 0,
  `CustomerID` INT NOT NULL DEFAULT 0,
  `ServiceID` INT NOT NULL DEFAULT 0,
  `Address` VARCHAR(255) NULL,
  `DateAppointment` DATE NULL,
  `DateAppointment_` TIME NULL,
  `DurationMinutes` INT NOT NULL DEFAULT 0,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- first start: mail and SMS go to the stand-ins of stubs/ (start.sh)
UPDATE `companypref` SET `MailHost`='127.0.0.1', `MailPort`=2525,
  `SMSAPIURL`='http://127.0.0.1:44332/sms?to=[MOBILE]&from=[SENDER]&text=[MESSAGE]' WHERE `ConfigID`=1;
-- the storefront's card gateways (Paystack, Flutterwave): their base addresses, blank for the gateways' own; on a first start the
-- payment stand-in of stubs/ (start.sh), which answers unpaid
ALTER TABLE `companypref` ADD COLUMN IF NOT EXISTS `PaystackAPIURL` TEXT NULL, ADD COLUMN IF NOT EXISTS `RaveAPIURL` TEXT NULL;
UPDATE `companypref` SET `PaystackAPIURL`='http://127.0.0.1:44333', `RaveAPIURL`='http://127.0.0.1:44333' WHERE `ConfigID`=1;

-- Products and stock, third round: stock intake, returns inward and outward
CREATE TABLE `stockintakes_b` (
  `ID_` INT NOT NULL AUTO_INCREMENT,
  `BatchRefNo` VARCHAR(50) NULL,
  `isProduction` INT NOT NULL DEFAULT 0,
  `Isreturned` INT NOT NULL DEFAULT 0,
  `SupplierID` INT NULL,
  `WareHouseID` INT NULL,
  `DatePurchased` DATE NULL,
  `Currency` INT NOT NULL DEFAULT 0,
  `UserID` INT NULL,
  `ANotes` TEXT NULL,
  `DateRegistered` DATE NULL,
  `DateRegistered_` TIME NULL,
  `ToGCRate` DOUBLE NOT NULL DEFAULT 1,
  `PurchaseAmount` DOUBLE NOT NULL DEFAULT 0,
  `WHTax` DOUBLE NOT NULL DEFAULT 0,
  `PaidAmount` DOUBLE NOT NULL DEFAULT 0,
  `JournalID` INT NOT NULL DEFAULT 0,
  `PVoucherID` INT NOT NULL DEFAULT 0,
  `BatchID_rawM` INT NOT NULL DEFAULT 0,
  `BatchID_stock` INT NOT NULL DEFAULT 0,
  PRIMARY KEY (`ID_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `stockintakes` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `BatchID` INT NOT NULL,
  `ProductID` INT NOT NULL,
  `StockID` INT NOT NULL DEFAULT 0,
  `Notes` TEXT NULL,
  `Qty` DOUBLE NOT NULL DEFAULT 0,
  `UnitCostPrice` DOUBLE NOT NULL DEFAULT 0,
  `SellingPrice` DOUBLE NOT NULL DEFAULT 0,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `stockintakes_b_d` LIKE `stockintakes_b`;
CREATE TABLE `stockintakes_d` LIKE `stockintakes`;

CREATE TABLE `stocks_returned` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `SupplierID` INT NULL,
  `StockID` INT NOT NULL,
  `DateTime` DATE NULL,
  `DateTime_` TIME NULL,
  `Qty` DOUBLE NOT NULL DEFAULT 0,
  `UnitCostPrice` DOUBLE NOT NULL DEFAULT 0,
  `Currency` INT NOT NULL DEFAULT 0,
  `UserID` INT NULL,
  `Remarks` TEXT NULL,
  `ToGCRate` DOUBLE NOT NULL DEFAULT 1,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Customers, suppliers and purchase orders: purchase orders
CREATE TABLE IF NOT EXISTS `porder_b` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `DateRegistered` DATE NULL,
  `DateRegistered_` TIME NULL,
  `DateofOrder` DATE NULL,
  `SupplierID` INT NOT NULL DEFAULT 0,
  `Currency` INT NOT NULL DEFAULT 1,
  `ToGCRate` DOUBLE NOT NULL DEFAULT 1,
  `ANotes` TEXT NULL,
  `UserID` INT NOT NULL DEFAULT 0,
  `LocationID` INT NOT NULL DEFAULT 1,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;



CREATE TABLE IF NOT EXISTS `porder_items` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `POrderID` INT NOT NULL DEFAULT 0,
  `ItemID` INT NOT NULL DEFAULT 0,
  `ItemType` INT NOT NULL DEFAULT 1,
  `Item` VARCHAR(255) NULL,
  `UOM` VARCHAR(50) NULL,
  `Qty` DOUBLE NOT NULL DEFAULT 0,
  `UnitCostPrice` DOUBLE NOT NULL DEFAULT 0,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Customers, suppliers and purchase orders: what the transaction reverts keep or clear
CREATE TABLE IF NOT EXISTS `productsitems_d` LIKE `productsitems`;
CREATE TABLE IF NOT EXISTS `servicesitems_d` LIKE `servicesitems`;

CREATE TABLE IF NOT EXISTS `productsitemsp` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `PInvoiceID` INT NOT NULL,
  `StockID` INT NOT NULL,
  `ProductID` INT NOT NULL DEFAULT 0,
  `Note` VARCHAR(255) NULL,
  `Qty` DOUBLE NOT NULL DEFAULT 0,
  `UnitPrice` DOUBLE NOT NULL DEFAULT 0,
  `UnitCostPrice` DOUBLE NOT NULL DEFAULT 0,
  `UnitPriceA` DOUBLE NOT NULL DEFAULT 0,
  `ItemDiscount` DOUBLE NOT NULL DEFAULT 0,
  `Taxable` INT NOT NULL DEFAULT 0,
  PRIMARY KEY (`ID`),
  KEY (`PInvoiceID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `servicesitemsp` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `PInvoiceID` INT NOT NULL,
  `ServiceID` INT NOT NULL,
  `Note` VARCHAR(255) NULL,
  `Qty` DOUBLE NOT NULL DEFAULT 0,
  `UnitPrice` DOUBLE NOT NULL DEFAULT 0,
  `UnitPriceA` DOUBLE NOT NULL DEFAULT 0,
  `ItemDiscount` DOUBLE NOT NULL DEFAULT 0,
  `Taxable` INT NOT NULL DEFAULT 0,
  PRIMARY KEY (`ID`),
  KEY (`PInvoiceID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
-- the receipt revert page shows the receipt's notes
ALTER TABLE `receipts` ADD COLUMN IF NOT EXISTS `Notes` TEXT NULL;
ALTER TABLE `receipts_d` ADD COLUMN IF NOT EXISTS `Notes` TEXT NULL;

-- Customers, suppliers and purchase orders: supplier (service) invoices
CREATE TABLE IF NOT EXISTS `supplier_invoice` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `Date` DATE NULL,
  `SupplierID` INT NOT NULL DEFAULT 0,
  `DeptID` INT NOT NULL DEFAULT 0,
  `PaymentDueDate` DATE NULL,
  `PaymentStatus` INT NOT NULL DEFAULT 0,
  `BatchRefNo` VARCHAR(255) NULL,
  `Description` TEXT NULL,
  `Currency` INT NOT NULL DEFAULT 1,
  `Amount` DOUBLE NOT NULL DEFAULT 0,
  `WHTax` DOUBLE NOT NULL DEFAULT 0,
  `PaidAmount` DOUBLE NOT NULL DEFAULT 0,
  `ToGCRate` DOUBLE NOT NULL DEFAULT 1,
  `JournalID` INT NOT NULL DEFAULT 0,
  `PVoucherID` INT NOT NULL DEFAULT 0,
  `UserID` INT NOT NULL DEFAULT 0,
  `LocationID` INT NOT NULL DEFAULT 1,
  `DateTime` DATE NULL,
  `DateTime_` TIME NULL,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Accounting, third round: the fixed assets that the initial journal entry sums and resets
-- the cost of goods sold that the invoice writers store and the income statements sum
ALTER TABLE `invoice` ADD COLUMN IF NOT EXISTS `CostOfGoodsSold` DOUBLE NOT NULL DEFAULT 0;

-- sales, third round: invoice, receipt and journal writers
ALTER TABLE `stocks` ADD COLUMN IF NOT EXISTS `NXgetNFree` VARCHAR(50) NULL;
-- the writers read the price rules of a stock as text ('' when none is set)
ALTER TABLE `stocks` MODIFY `SDiscount` VARCHAR(255) NOT NULL DEFAULT '', MODIFY `RCustomerPrice` TEXT NOT NULL DEFAULT '',
  MODIFY `PriceVariations` TEXT NOT NULL DEFAULT '';
ALTER TABLE `invoice` ADD COLUMN IF NOT EXISTS `CostOfGoodsSold` DOUBLE NOT NULL DEFAULT 0;
ALTER TABLE `invoice_d` ADD COLUMN IF NOT EXISTS `CostOfGoodsSold` DOUBLE NOT NULL DEFAULT 0;
-- what the reverts keep of the deleted items
-- what the invoice editor keeps of each edited invoice and its items (EditSN numbers the edit)
CREATE TABLE IF NOT EXISTS `invoice_e` LIKE `invoice`;
ALTER TABLE `invoice_e` MODIFY `ID` INT NOT NULL, DROP PRIMARY KEY, ADD KEY (`ID`),
  ADD COLUMN `EditSN` INT NOT NULL AUTO_INCREMENT PRIMARY KEY, ADD COLUMN `Reason` TEXT NULL;
CREATE TABLE IF NOT EXISTS `productsitems_e` LIKE `productsitems`;
ALTER TABLE `productsitems_e` MODIFY `ID` INT NOT NULL, DROP PRIMARY KEY, ADD KEY (`ID`), ADD COLUMN `EditSN` INT NOT NULL DEFAULT 0;
CREATE TABLE IF NOT EXISTS `servicesitems_e` LIKE `servicesitems`;
ALTER TABLE `servicesitems_e` MODIFY `ID` INT NOT NULL, DROP PRIMARY KEY, ADD KEY (`ID`), ADD COLUMN `EditSN` INT NOT NULL DEFAULT 0;
-- the invoice keeps its date and its time apart (the code joins `DateTime` and `DateTime_`)
ALTER TABLE `invoice` MODIFY `DateTime` DATE NULL, MODIFY `DateTime_` TIME NULL, MODIFY `DateTimeWritten` DATE NULL, MODIFY `DateTimeWritten_` TIME NULL;
ALTER TABLE `invoice_d` MODIFY `DateTime` DATE NULL, MODIFY `DateTime_` TIME NULL, MODIFY `DateTimeWritten` DATE NULL, MODIFY `DateTimeWritten_` TIME NULL;
ALTER TABLE `invoice_e` MODIFY `DateTime` DATE NULL, MODIFY `DateTime_` TIME NULL, MODIFY `DateTimeWritten` DATE NULL, MODIFY `DateTimeWritten_` TIME NULL;
-- the items of the proforma invoices (PInvoiceID = `invoicep`.`ID`)
-- finance, third round: expenses registered unapproved, fixed assets, loans
ALTER TABLE `expensies` MODIFY `ApprovedBy` INT NULL;

CREATE TABLE `fixedassets` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `Status` INT NOT NULL DEFAULT 1,
  `LocationID` INT NOT NULL DEFAULT 0,
  `DeptID` INT NOT NULL DEFAULT 0,
  `CatalogNo` VARCHAR(50) NULL,
  `AssetClass` VARCHAR(100) NULL,
  `MakeModel` VARCHAR(255) NULL,
  `ManufacturerSN` VARCHAR(100) NULL,
  `Vendor` VARCHAR(255) NULL,
  `Remarks` TEXT NULL,
  `Photo` VARCHAR(100) NULL,
  `DateTime` DATETIME NULL,
  `UserID` INT NOT NULL DEFAULT 0,
  `DatePurchased` DATE NULL,
  `Amount` DOUBLE NOT NULL DEFAULT 0,
  `ApprDepr` INT NOT NULL DEFAULT 0,
  `Method` INT NOT NULL DEFAULT -1,
  `UsefullLIfeSpanYears` INT NOT NULL DEFAULT 0,
  `SalvageValue` DOUBLE NOT NULL DEFAULT 0,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `fixedassets_depre` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `AssetID` INT NOT NULL DEFAULT 0,
  `DepreciationDate` DATE NULL,
  `Amount` DOUBLE NOT NULL DEFAULT 0,
  `JournalID` INT NOT NULL DEFAULT 0,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `loans` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `Status` INT NOT NULL DEFAULT 1,
  `LocationID` INT NOT NULL DEFAULT 0,
  `Source` VARCHAR(255) NULL,
  `Remarks` TEXT NULL,
  `DateTime` DATETIME NULL,
  `UserID` INT NOT NULL DEFAULT 0,
  `DateLoaned` DATE NULL,
  `Amount` DOUBLE NOT NULL DEFAULT 0,
  `InterestRate` DOUBLE NOT NULL DEFAULT 0,
  `Amortized` INT NOT NULL DEFAULT 0,
  `Frequency` INT NOT NULL DEFAULT 12,
  `RepaymentPeriodYears` INT NOT NULL DEFAULT 0,
  `PeriodicPayment` DOUBLE NOT NULL DEFAULT 0,
  `InterestTotal` DOUBLE NOT NULL DEFAULT 0,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `loans_amort` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `LoanID` INT NOT NULL DEFAULT 0,
  `AmortizationDate` DATE NULL,
  `Amount` DOUBLE NOT NULL DEFAULT 0,
  `JournalID` INT NOT NULL DEFAULT 0,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `requisition` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `Status` INT NOT NULL DEFAULT 0,
  `LocationID` INT NOT NULL DEFAULT 0,
  `DeptID` INT NOT NULL DEFAULT 0,
  `UserID` INT NOT NULL DEFAULT 0,
  `Requester` VARCHAR(255) NULL,
  `Description` TEXT NULL,
  `Currency` INT NOT NULL DEFAULT 1,
  `UnitPrice` DOUBLE NOT NULL DEFAULT 0,
  `Qty` INT NOT NULL DEFAULT 0,
  `Priority` INT NOT NULL DEFAULT 1,
  `DeadLine` DATE NULL,
  `DateTime` DATE NULL,
  `DateTime_` TIME NULL,
  `DateApproved` DATETIME NULL,
  `ApprovedBy` INT NULL,
  `Comment` TEXT NULL,
  `CommentFurther` TEXT NULL,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Hotel rooms, storefront, service requests and the background tasks: service requirements
-- (raw materials, products) per base quantity of a service; lists of ids and quantities
CREATE TABLE `servicerequirements` (
  `ServiceID` INT NOT NULL,
  `BaseQty` DOUBLE NOT NULL DEFAULT 1,
  `RIDs` TEXT NULL,
  `RQtys` TEXT NULL,
  `UserID` INT NOT NULL DEFAULT 0,
  `DateTime` DATETIME NULL,
  PRIMARY KEY (`ServiceID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `servicerequirementsprod` (
  `ServiceID` INT NOT NULL,
  `BaseQty` DOUBLE NOT NULL DEFAULT 1,
  `PIDs` TEXT NULL,
  `PQtys` TEXT NULL,
  `UserID` INT NOT NULL DEFAULT 0,
  `DateTime` DATETIME NULL,
  PRIMARY KEY (`ServiceID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Raw materials, fourth round: production requirements of a product (lists of ids and quantities
-- per base quantity) and the staff who took part in a production stock intake
CREATE TABLE IF NOT EXISTS `prodrequirements` (
  `ProductID` INT NOT NULL,
  `BaseQty` DOUBLE NOT NULL DEFAULT 0,
  `RIDs` TEXT NULL,
  `RQtys` TEXT NULL,
  `PIDs` TEXT NULL,
  `PQtys` TEXT NULL,
  `UserID` INT NOT NULL DEFAULT 0,
  `DateTime` DATETIME NULL,
  PRIMARY KEY (`ProductID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `prodparticipans` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `StockIntakeID` INT NOT NULL DEFAULT 0,
  `StaffID` VARCHAR(50) NOT NULL DEFAULT '',
  `RegisterdBy` INT NOT NULL DEFAULT 0,
  `DateRegistered` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Administration, third round: basic configuration and location preferences
ALTER TABLE `companypref` ADD COLUMN IF NOT EXISTS `UseProductAsMaterial` INT NOT NULL DEFAULT 0,
  ADD COLUMN IF NOT EXISTS `RegCustomerPaysComplete` INT NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS `SMSCustomerTransaction` INT NOT NULL DEFAULT 0,
  ADD COLUMN IF NOT EXISTS `SMSReceipt` TEXT NULL, ADD COLUMN IF NOT EXISTS `SMSFundNote` TEXT NULL,
  ADD COLUMN IF NOT EXISTS `ApptLabel` TEXT NULL, ADD COLUMN IF NOT EXISTS `PatronizationLabel` TEXT NULL,
  ADD COLUMN IF NOT EXISTS `DefaultWalkinCustomerName` TEXT NULL, ADD COLUMN IF NOT EXISTS `PrintLayout4` INT NOT NULL DEFAULT 0,
  ADD COLUMN IF NOT EXISTS `PrintLayout5` INT NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS `BCCAllMailToUserName` INT NOT NULL DEFAULT 0;
-- first start: the date format and tax rate that the settings pages show (the session's defaults)
UPDATE `companypref` SET `DateFormart`='yyyy-MM-dd', `VatRate`='0' WHERE `ConfigID`=1;
-- first start: the location preferences form shows the texts and labels of the first row as they are ('' when unset;
-- the points rates in their "points=value" form)
UPDATE `companypref` SET
  `ApptLabel`=IFNULL(`ApptLabel`,''), `BackgroundImagePrint`=IFNULL(`BackgroundImagePrint`,''), `BankTransRevertionLimit`=IFNULL(`BankTransRevertionLimit`,''), `CR_Commision`=IFNULL(`CR_Commision`,''),
  `CategoryLabel`=IFNULL(`CategoryLabel`,''), `ClassLabel`=IFNULL(`ClassLabel`,''), `CompanyLabel`=IFNULL(`CompanyLabel`,''), `CompanyNameLabel`=IFNULL(`CompanyNameLabel`,''),
  `ContactNameLabel`=IFNULL(`ContactNameLabel`,''), `CustomerLabel`=IFNULL(`CustomerLabel`,''), `DefaultWalkinCustomerName`=IFNULL(`DefaultWalkinCustomerName`,''), `DepartmentLabel`=IFNULL(`DepartmentLabel`,''),
  `ExpenseEditLimit`=IFNULL(`ExpenseEditLimit`,'0'), `FundNoteLabel`=IFNULL(`FundNoteLabel`,''), `IntakeLabel`=IFNULL(`IntakeLabel`,''), `InvoiceLabel`=IFNULL(`InvoiceLabel`,''),
  `InvoiceRevertionLimit`=IFNULL(`InvoiceRevertionLimit`,''), `InvoiceToPointRate`=IFNULL(`InvoiceToPointRate`,'1=1'), `ItemNotesLabel`=IFNULL(`ItemNotesLabel`,''), `JournalRevertionLimit`=IFNULL(`JournalRevertionLimit`,''),
  `MailUserName`=IFNULL(`MailUserName`,''), `MaterialLabel`=IFNULL(`MaterialLabel`,''), `NoPrintHeaderOffset`=IFNULL(`NoPrintHeaderOffset`,''), `Office_LocationLabel`=IFNULL(`Office_LocationLabel`,''),
  `PatronizationLabel`=IFNULL(`PatronizationLabel`,''), `PointToDiscountRate`=IFNULL(`PointToDiscountRate`,'1=1'), `PointsEarnedEMail`=IFNULL(`PointsEarnedEMail`,''), `PointsEarnedEMailSubject`=IFNULL(`PointsEarnedEMailSubject`,''),
  `PointsEarnedSMS`=IFNULL(`PointsEarnedSMS`,''), `PointsUsedEMail`=IFNULL(`PointsUsedEMail`,''), `PointsUsedEMailSubject`=IFNULL(`PointsUsedEMailSubject`,''), `PointsUsedSMS`=IFNULL(`PointsUsedSMS`,''),
  `PrintPageFontFamily`=IFNULL(`PrintPageFontFamily`,''), `PrintedTransactionAuthenticityBCode`=IFNULL(`PrintedTransactionAuthenticityBCode`,''), `ProductLabel`=IFNULL(`ProductLabel`,''), `QuotationLabel`=IFNULL(`QuotationLabel`,''),
  `ReceiptRevertionLimit`=IFNULL(`ReceiptRevertionLimit`,''), `SMSFundNote`=IFNULL(`SMSFundNote`,''), `SMSInvoice`=IFNULL(`SMSInvoice`,''), `SMSInvoiceW`=IFNULL(`SMSInvoiceW`,''),
  `SMSReceipt`=IFNULL(`SMSReceipt`,''), `SMSSender`=IFNULL(`SMSSender`,''), `SalesLabel`=IFNULL(`SalesLabel`,''), `ServiceLabel`=IFNULL(`ServiceLabel`,''),
  `SpecialNotesLabel`=IFNULL(`SpecialNotesLabel`,''), `StaffLabel`=IFNULL(`StaffLabel`,''), `StockIntakeEditLimit`=IFNULL(`StockIntakeEditLimit`,''), `SupplierLabel`=IFNULL(`SupplierLabel`,''),
  `ThankYouMessage`=IFNULL(`ThankYouMessage`,''), `UserLabel`=IFNULL(`UserLabel`,''), `WareHouseLabel`=IFNULL(`WareHouseLabel`,''), `WayBillLabel`=IFNULL(`WayBillLabel`,''),
  `WebsiteLabel`=IFNULL(`WebsiteLabel`,'')
WHERE `ConfigID`=1;

-- core: what the core code uses that the sections above lack
-- TwoFactorServlet: after a passed second factor
ALTER TABLE `users_pw` ADD COLUMN IF NOT EXISTS `last_ip` VARCHAR(64) NULL,
  ADD COLUMN IF NOT EXISTS `last_deviceid` VARCHAR(255) NULL;
-- LoginExecServlet: wrong passwords given for the account since its last login (past 2 the captcha is asked, in any session)
ALTER TABLE `users_pw` ADD COLUMN IF NOT EXISTS `FailedLogins` INT NOT NULL DEFAULT 0;

-- CountryOptions.checkDuplicateSubmission / recordFormSubmission ("insert ignore": one row a user, form and render stamp)
CREATE TABLE IF NOT EXISTS `formlog` (
  `UserID` INT NOT NULL,
  `Scriptid` INT NOT NULL,
  `Code` BIGINT NOT NULL,
  `DateTime` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
  PRIMARY KEY (`UserID`, `Scriptid`, `Code`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- LoginExecServlet (hosted mode): users that are API accounts may not log in
CREATE TABLE IF NOT EXISTS `api_access` (
  `uid` INT NOT NULL,
  `status` INT NOT NULL DEFAULT 0,
  PRIMARY KEY (`uid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ApplicationHelper stock usage batch (stock_used_b insert names InvoiceID like rawmaterialsused_b)
ALTER TABLE `stock_used_b` ADD COLUMN IF NOT EXISTS `InvoiceID` INT NULL;

-- ApplicationHelper customer/supplier balance updates for offline clients: rows changed since a time
ALTER TABLE `customers` ADD COLUMN IF NOT EXISTS `LastUpdate` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP;
ALTER TABLE `suppliers` ADD COLUMN IF NOT EXISTS `LastUpdate` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP;

-- sales, fourth round: the staff who took part in an invoice's rendered services (SID = `servicesitems`.`ID`),
-- and when a service last changed (the offline item list fetches what changed since)
CREATE TABLE IF NOT EXISTS `serviceparticipants` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `InvoiceID` INT NOT NULL DEFAULT 0,
  `SID` INT NOT NULL DEFAULT 0,
  `StaffID` INT NOT NULL DEFAULT 0,
  `Participants` INT NOT NULL DEFAULT 1,
  PRIMARY KEY (`ID`),
  KEY (`InvoiceID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
ALTER TABLE `services` ADD COLUMN IF NOT EXISTS `LastUpdate` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP;
-- the writers read the price rules of a service as text ('' when none is set), as those of a stock
ALTER TABLE `services` MODIFY `SDiscount` TEXT NOT NULL DEFAULT '', MODIFY `PriceVariations` TEXT NOT NULL DEFAULT '',
  MODIFY `RCustomerPrice` VARCHAR(64) NOT NULL DEFAULT '';
-- the receipt keeps its date and its time apart too (the receipt editor joins `DateTime` and `DateTime_`)
ALTER TABLE `receipts` MODIFY `DateTime` DATE NULL, MODIFY `DateTime_` TIME NULL, MODIFY `DateTimeWritten` DATE NULL, MODIFY `DateTimeWritten_` TIME NULL;
ALTER TABLE `receipts_d` MODIFY `DateTime` DATE NULL, MODIFY `DateTime_` TIME NULL, MODIFY `DateTimeWritten` DATE NULL, MODIFY `DateTimeWritten_` TIME NULL;
-- the proforma invoice likewise (the proforma editor joins `DateTime` and `DateTime_`)
ALTER TABLE `invoicep` MODIFY `DateTime` DATE NULL, MODIFY `DateTime_` TIME NULL, MODIFY `DateTimeWritten` DATE NULL, MODIFY `DateTimeWritten_` TIME NULL;
ALTER TABLE `invoicep_d` MODIFY `DateTime` DATE NULL, MODIFY `DateTime_` TIME NULL, MODIFY `DateTimeWritten` DATE NULL, MODIFY `DateTimeWritten_` TIME NULL;

-- Customers, suppliers and purchase orders: customer points earned and spent on invoices (the point history;
-- the invoice writers add rows, the invoice revert removes them)
CREATE TABLE IF NOT EXISTS `pointslog` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `DateTime` DATE NULL,
  `DateTime_` TIME NULL,
  `CustomerID` INT NOT NULL DEFAULT 0,
  `InvoiceID` INT NOT NULL DEFAULT 0,
  `PType` INT NOT NULL DEFAULT 0,
  `Points` DOUBLE NOT NULL DEFAULT 0,
  `Balance` DOUBLE NOT NULL DEFAULT 0,
  `Rate1` DOUBLE NOT NULL DEFAULT 0,
  `Rate2` DOUBLE NOT NULL DEFAULT 0,
  PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Raw materials, stock intake: the batch's purchase amount, withholding tax, amount paid, supplier journal and voucher
ALTER TABLE `stockintakes_rawm_b` ADD COLUMN IF NOT EXISTS `PurchaseAmount` DOUBLE NOT NULL DEFAULT 0,
  ADD COLUMN IF NOT EXISTS `WHTax` DOUBLE NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS `PaidAmount` DOUBLE NOT NULL DEFAULT 0,
  ADD COLUMN IF NOT EXISTS `JournalID` INT NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS `PVoucherID` INT NOT NULL DEFAULT 0;

-- Hotel, storefront, service requests and background tasks: the walk-in customer (ID 0), to whom the sales writers
-- put a sale to a customer given by name only (as a storefront order by a visitor without account)
SET @walkin_mode = @@SESSION.sql_mode;
SET SESSION sql_mode = CONCAT(@@SESSION.sql_mode, ',NO_AUTO_VALUE_ON_ZERO');
INSERT IGNORE INTO `customers` (`ID`, `FirstName`, `Address`, `CompanyName`, `Status`) VALUES (0, 'Walk In', 'Walk In', 'Walk In', 1);
INSERT IGNORE INTO `customers_cust` (`__ID`) VALUES (0);
SET SESSION sql_mode = @walkin_mode;

-- Administration, fourth round: the service price pages (copies of the stock ones) read the service's `PID` for a hidden field
ALTER TABLE `services` ADD COLUMN IF NOT EXISTS `PID` INT NOT NULL DEFAULT 0;
-- an announcement's "Last Updated" (Coy_ManAnnounce) is the time its row was last written
ALTER TABLE `userannouncements` MODIFY `LastUpdate` TIMESTAMP NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP;

-- Sales, print jobs: discount vouchers (a code given at the counter or the storefront)
CREATE TABLE `dvoucher` (
  `SN` INT NOT NULL AUTO_INCREMENT,
  `LocationID` INT NOT NULL DEFAULT 0,
  `Status` INT NOT NULL DEFAULT 1,
  `Discount` VARCHAR(32) NULL,
  `MinimumAmount` DOUBLE NOT NULL DEFAULT 0,
  `Desc` VARCHAR(255) NULL,
  `Code` VARCHAR(32) NULL,
  `ValidTill` DATE NULL,
  PRIMARY KEY (`SN`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

