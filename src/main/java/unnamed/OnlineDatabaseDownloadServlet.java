/*
 * Builds a page that lets a user with access level 1 download the whole database as one zip for
 * offline use or backup, or by default shows how to use that download. In download mode the steps
 * run in this order: drop the temp_ tables, stamp the `key` table with the client's registration,
 * write a schema script built by buildAlterSql and buildCreateTablesSql, dump the database,
 * encrypt the script and the dump with encryptFile, then zip, stream and delete the working files.
 * decryptFile and readDecryptedFile reverse encryptFile for one file, using the same fixed
 * passphrase.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.ResultSet;
import java.util.Date;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

/**
 * Both the plain path and the .jsp path map to this servlet, so requests to either one are handled
 * here.
 */
@WebServlet(name = "OnlineDatabaseDownload", urlPatterns = {"/OnlineDatabaseDownload","/OnlineDatabaseDownload.jsp"})
public class OnlineDatabaseDownloadServlet extends ApplicationServlet {

    private final String cryptoKey = "Pn0uLlczP3lqM24t";

    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection dbConn, UserSession sess) {
        ApplicationHelper.checkAccess(request, response, sess, dbConn);
        // Both the info page and the download need the module switched on and access level exactly
        // 1. Any other session falls through to the ValidationException at the end, so nothing is
        // rendered.
        if (ApplicationHelper.moduleEnabled && sess.getAccessLevel() == 1) {
            String script = ApplicationHelper.getScriptName(request);
            StringBuilder buffer = new StringBuilder();
            // Mode 7 builds and streams the backup. Every other value shows the explanatory page
            // from the default branch.
            int rpMode = ApplicationHelper.getIntParameter(request, "rpMode");
            switch (rpMode) {
                case 7:
                    String pathSep = sess.config.getProperty("pathsep");
                     // An empty separator would join the path parts with nothing between them, so
                     // the code falls back to "/".
                     if(ApplicationHelper.isEmpty(pathSep)){
                      if(sess.debug){ApplicationHelper.logMessage("path separator is empty:"+pathSep,sess);}
                      pathSep = "/";
                  }
                    String version = sess.config.getProperty("version");
                      String build = sess.config.getProperty("build");
                      // This label goes into bku.name below, followed by " V:" and the version and
                      // build. With version "3.1" and build "20" it ends in " V:3.1_20".
                      String backupsite = sess.getCompanyName()+" Database on "+ApplicationHelper.formatDbServer(sess.dbHost, sess.getDbPort());
                      // The current time in milliseconds gives a per-request name for the working
                      // directory and for the .pre, .var and .bku files inside it.
                      String counter = new Date().getTime()+"";

                        // Every table whose name matches temp_% is dropped before the dump, so
                        // these tables are not part of the backup.
                        ResultSet frs = dbConn.query("show tables like 'temp_%'");
                        while (frs.next()) {
                            String tableName = frs.getString(1);
                            dbConn.execute("drop table " + "`"+tableName+"`");                             
                        }                       

                        // The session's client id selects the registration row. If there is no
                        // such row, the else branch throws before any file or directory is
                        // created.
                        ResultSet q = dbConn.query("select * from `erprev_posrev`.`clients2` where `ID`=" + sess.getClientId());
                        if (q.next()) {                           
                            // The update has no WHERE clause, so every row of `key` gets the
                            // client's registration date, long date and key, plus the configured
                            // version and build. Each value is quoted into the SQL text.
                            dbConn.execute("update `key`" + " set " + "`DateTime`='" + q.getString("DateReg") + "'"
                                    + " ,`DateTimeLong`='" + q.getString("DateRegLong") + "'"
                                    + " ,`Key`='" + q.getString("Key") + "'"
                                    + " ,`Version`='" + version + "'"
                                    + " ,`Build`='" + build + "'"
                            );                          
                        } else {
                            throw new ValidationException("Configuration error: ClientID is different");
                        }
                        
                        String split = "";
                        // false selects single-statement mode: one ALTER per custom-field table,
                        // with all its new columns comma-joined, followed by the CREATE TABLE
                        // statements. The result is written as plain text to the .pre file.
                        String alterSql = buildAlterSql(dbConn,"",false);
                        
                         String path = ApplicationHelper.joinPath(sess.baseDir,"tmp/");
                        // With pathSep "/", client 42 and counter "12345", prepath is path +
                        // "/42/" and postpath is path + "/42/12345". The directory name and the
                        // file names share the counter.
                        String prepath = path + pathSep + sess.getClientId() + pathSep;
                        String postpath = prepath + counter;

                        File f = new File(postpath);
                         // The result of mkdirs is ignored. The exists check below decides whether
                         // the backup can go on.
                         f.mkdirs();
                        
                        if (f.exists()) {
                          try {
                           // The schema script is written first, as <counter>.pre. It is encrypted
                           // after the dump.
                           ApplicationHelper.writeFile(new File(postpath + pathSep+counter + ".pre"), alterSql);
                            ApplicationHelper.writeFile(new File(postpath + pathSep + "bku.name"), backupsite + " V:" + version + "_" + build);
                            // The .var file holds only the version and build joined by an
                            // underscore, for example "3.1_20".
                            ApplicationHelper.writeFile(new File(postpath + pathSep + counter + ".var"), version + "_" + build);
                            // The dump is written as <counter>.bku inside the working directory.
                            // The "os" config value "1" selects the Windows variant and any other
                            // value selects Linux. Port, user and password come from config.
                            dbConn.backupDatabase(sess.config.getProperty("os").equals("1") ? OsType.Windows : OsType.Linux, null, sess.debug, postpath, sess.config.getProperty("pathtomysql_bin"), postpath + pathSep + counter + ".bku", sess.config.getProperty("DBPort"), sess.config.getProperty("DBUser"), sess.config.getProperty("DBPass"), sess.compressDump, true, false);
                            // Encryption must come after backupDatabase, because the .bku file
                            // only exists once the dump is done. bku.name and the .var file are
                            // not encrypted.
                            this.encryptFile(postpath + pathSep + counter + ".pre");
                            this.encryptFile(postpath + pathSep + counter + ".bku");

                            // backup zip file
                            String dirToZip = postpath;
                            // The zip sits next to the working directory, not inside it, so
                            // deleting the directory on the next lines leaves the zip in place.
                            String zippedFile = dirToZip + ".zip";
                            ApplicationHelper.zipDirectory(dirToZip, zippedFile);
                               System.out.println("Deleting directory:" + postpath + pathSep );
                            // Once zipped, the directory is no longer needed. Only the zip is
                            // streamed.
                            ApplicationHelper.deleteRecursively(new File(postpath + pathSep ));

                            // The activity text is built from separately translated words joined
                            // by spaces, with a "/" before "backup".
                            ApplicationHelper.logActivity(request, sess, dbConn, ApplicationHelper.translate(sess, "Downloaded")
                                    + " " + ApplicationHelper.translate(sess, "entire")
                                    + " " + ApplicationHelper.translate(sess, "database")
                                    + " " + ApplicationHelper.translate(sess, "for")
                                    + " " + ApplicationHelper.translate(sess, "offline")
                                    + " " + ApplicationHelper.translate(sess, "use")
                                    + "/" + ApplicationHelper.translate(sess, "backup"));

                            File file = new File(zippedFile);
                            PrintWriter pw = response.getWriter();
                            ApplicationHelper.addHeader(response, "Pragma: public");
                            ApplicationHelper.addHeader(response, "Expires: 0");
                            ApplicationHelper.addHeader(response, "Cache-Control: must-revalidate, post-check=0, pre-check=0");
                            // The length is read from the finished zip on disk, so it matches the
                            // bytes that streamFile sends.
                            ApplicationHelper.addHeader(response, "Content-Length: " + file.length());
                            ApplicationHelper.addHeader(response, "Content-Type: application/zip");
                            // The same encoded zip name is used in both Content-Disposition and
                            // the Filename header.
                            ApplicationHelper.addHeader(response, "Content-Disposition: attachment; filename=" + ApplicationHelper.encodeFileName(file.getName()));
                            ApplicationHelper.addHeader(response, "Filename: " + ApplicationHelper.encodeFileName(file.getName()));
                            ApplicationHelper.addHeader(response, "Content-Description: File Transfer");
                            ApplicationHelper.streamFile(pw, file);
                            // The zip is removed only after streaming returns; if any step throws,
                            // the finally block below removes the working directory and the zip.
                            file.delete();
                          } finally {
                            if (f.exists()) {
                                ApplicationHelper.deleteRecursively(f);
                            }
                            // The zip path is rebuilt from postpath. It names the same file as
                            // zippedFile, so the zip is removed on both the success path and the
                            // failure path.
                            new File(postpath + ".zip").delete();
                          }
                        } else {
                            // Reached when the working directory could not be created. No file has
                            // been written at that point.
                            throw new ValidationException("Could not create backup file");
                        }
                    break;

                default:

                    // The 7 passed here is the mode number that the download branch handles.
                    ApplicationHelper.writeHeader(buffer, sess, script, 7);
                    // version and build are reassigned here because this branch can be reached
                    // without the mode-7 branch running. They give the minimum offline version
                    // shown to the user.
                    version = sess.config.getProperty("version");
                    build = sess.config.getProperty("build");
                    ApplicationHelper.appendCallout(buffer, "<div class=\"callout \">"
                            + "          <p >"
                            + ApplicationHelper.translateText(sess, "You can download the entire data of your ") + "<b>" + sess.productName + "</b>"
                            + " for backup purpose or use offline" + " <br/>"
                            + "To access or use the database, you will have to install the Offline " + "<b>" + sess.productName + " version " + version + "." + build + "</b>" + " or higher" + " <br/>"
                            + " Copy the downloaded database file to the backups folder of the Offline " + "<b>" + sess.productName + "</b>" + " after installation, then do a restore using the downloaded database"
                            + "</p>"
                            + "</div>");

                    ApplicationHelper.appendTitle(buffer, sess, script, "Download Database");
                    break;
            }
            // This runs for both branches. In mode 7 the buffer is still empty, because the
            // response body has already been sent by streamFile.
            ApplicationHelper.renderPage(request, response, dbConn, sess, ApplicationHelper.translateText(sess, "Download Entire Database"), buffer, rpMode);
        } else {
            throw new ValidationException("Usage not allowed");
        }
    }

    // Replaces the file at filePath with its encrypted form under the same name. The ciphertext is
    // first written to filePath + ".zip", then the original is deleted, then the encrypted copy is
    // renamed back to the original path. A failed encryption throws IOException before the
    // original is deleted.
    @SneakyThrows
    protected void encryptFile(String filePath) {

            String pathAndFileName = filePath + ".zip";
            // The key is derived from the fixed passphrase. decryptFile derives it from the same
            // literal, so files written here can be read back by that method.
            boolean xop = ApplicationHelper.encryptFileWith(filePath, pathAndFileName, Crypto.deriveKey("Pn0uLlczP3lqM24t"));
            if (!xop) {
                throw new IOException("Could not encrypt  file");
            }
            // The original must be removed first so the rename on the next lines can take its
            // name.
            new File(filePath).delete();

            File to = new File(pathAndFileName);
            File from = new File(filePath);
            to.renameTo(from);
    }

    @SneakyThrows
    protected void decryptFile(String ogFile, String pathSep) {

            String pathAndFileName = ogFile + ".tmp2";
            // Any leftover output from an earlier run is removed recursively before decrypting
            // into the same path.
            ApplicationHelper.deleteRecursively(new File(pathAndFileName)) ;
            boolean xop = ApplicationHelper.decryptFileWith(ogFile, pathAndFileName, Crypto.deriveKey("Pn0uLlczP3lqM24t"));
            if (!xop) {
                throw new IOException("Could not decrypt specified file");
            }

            // Any existing .tmp file is deleted first so the rename target is free. A failure
            // during that delete is ignored.
            String tmpFile = new File(ogFile).getParent() + pathSep + new File(ogFile).getName() + ".tmp";
try{
            new File(tmpFile).delete();}catch(Exception ee){}
            String postFile = new File(ogFile).getParent()+ pathSep  + new File(pathAndFileName).getName()+pathSep  + new File(ogFile).getName();

            
            File to = new File(postFile);
            File from = new File(tmpFile);
            // A failed rename throws, so callers never read a stale or missing .tmp file without
            // an error.
            if(!to.renameTo(from)){throw new IOException("certain file could not be renamed");}            
            new File(pathAndFileName).delete();
    }

    // Returns the decrypted text of file, or "" when decryption, renaming or reading fails,
    // because every exception is caught here. The .tmp copy is deleted after reading on success.
    protected String readDecryptedFile(String file, String pathSep) {
        String back = "";
        try {
            this.decryptFile(file, pathSep);
            back = ApplicationHelper.readFile(file+".tmp");
                   new File(file+".tmp").delete();
        } catch (Exception ex) {
            
        }

        return back;
    }

    // Builds ALTER statements that add each custom field listed in the nine *_cust_fields tables
    // to its *_cust table, then appends buildCreateTablesSql. In single mode (multi false) a BOOL
    // field Active and a VARCHAR field Note of length 50 give "alter ignore table `customers_cust`
    // add `Active` TINYINT(1)   NOT NULL DEFAULT  0, add `Note` VARCHAR(50)  NULL;". In multi mode
    // each field becomes its own ALTER statement followed by ";" and split.
    protected String buildAlterSql(DbConnection dbConn, String split, boolean multi) {
        String alterCust = "";
        String asql = "alter ignore table `customers_cust` ";
        // In single mode the ALTER prefix is written once and the add clauses are appended to it.
        // In multi mode the prefix is repeated in every row's statement, and a table with no field
        // rows contributes an empty string.
        if (!multi) {
            alterCust = asql;
        }

        QueryResult frs = dbConn.query("SELECT * FROM `customers_cust_fields`");
        while (frs.next()) {
            String fname = frs.getString("FieldName");
            String dtype = frs.getString("DataType");
            String flen = frs.getString("Length");

            String attribs = "";
            // BOOL and THREESTATES are both stored as TINYINT(1) that cannot be null, with
            // defaults 0 and -1, whatever Length says. LIST becomes VARCHAR and keeps its stored
            // Length.
            if (dtype.equalsIgnoreCase("BOOL")) {
                dtype = "TINYINT";
                flen = "1";
                attribs = " 0";
            } else if (dtype.equalsIgnoreCase("THREESTATES")) {
                dtype = "TINYINT";
                flen = "1";
                attribs = " -1";
            } else if (dtype.equalsIgnoreCase("LIST")) {
                dtype = "VARCHAR";
            }
            // alterCust carries everything built so far, so each row extends the same text rather
            // than starting a new statement (in single mode).
            String buildSql = alterCust + (multi ? asql : "") + " add `" + fname + "` " + dtype;

            // When Length has no text, no size in parentheses is written, so the column takes the
            // database's default for that type.
            if (ApplicationHelper.hasText(flen)) {
                buildSql += "(" + flen + ") ";
            }

            if (ApplicationHelper.hasText(attribs)) {
                buildSql += "  NOT NULL DEFAULT " + attribs;
            } else {
                buildSql += " NULL";
            }

            // The trailing comma is what lets the next row append another add clause. In multi
            // mode a semicolon and split end each statement instead.
            alterCust = buildSql + (multi ? ";" + split : ",");
        }
        // The last comma is trimmed and the statement is closed. With no field rows, the bare
        // ALTER prefix is the only text before the trim and the semicolon.
        if (!multi) {
            alterCust = ApplicationHelper.removeLastChar(alterCust, ',') + ";" + split;
        }

        // Staff fields follow exactly the same mapping and single/multi rules as the customer
        // block. Only the table names change.
        String alterStaff = "";
        asql = "alter ignore table `staff_cust` ";
        if (!multi) {
            alterStaff = asql;
        }

         frs = dbConn.query("SELECT * FROM `staff_cust_fields`");
        while (frs.next()) {
            String fname = frs.getString("FieldName");
            String dtype = frs.getString("DataType");
            String flen = frs.getString("Length");

            String attribs = "";
            if (dtype.equalsIgnoreCase("BOOL")) {
                dtype = "TINYINT";
                flen = "1";
                attribs = " 0";
            } else if (dtype.equalsIgnoreCase("THREESTATES")) {
                dtype = "TINYINT";
                flen = "1";
                attribs = " -1";
            } else if (dtype.equalsIgnoreCase("LIST")) {
                dtype = "VARCHAR";
            }
            
            String buildSql = alterStaff + (multi ? asql : "") + " add `" + fname + "` " + dtype;

            if (ApplicationHelper.hasText(flen)) {
                buildSql += "(" + flen + ") ";
            }

            if (ApplicationHelper.hasText(attribs)) {
                buildSql += "  NOT NULL DEFAULT " + attribs;
            } else {
                buildSql += " NULL";
            }

            alterStaff = buildSql + (multi ? ";" + split : ",");
        }
        if (!multi) {
            alterStaff = ApplicationHelper.removeLastChar(alterStaff, ',') + ";" + split;
        }

        String alterInvoice = "";
        asql = "alter ignore table `invoice_cust` ";
        if (!multi) {
            alterInvoice = asql;
        }

         // Invoice fields, then invoicep fields, are handled by the same steps as the blocks
         // above.
         frs = dbConn.query("SELECT * FROM `invoice_cust_fields`");
        while (frs.next()) {
            String fname = frs.getString("FieldName");
            String dtype = frs.getString("DataType");
            String flen = frs.getString("Length");

            String attribs = "";
            if (dtype.equalsIgnoreCase("BOOL")) {
                dtype = "TINYINT";
                flen = "1";
                attribs = " 0";
            } else if (dtype.equalsIgnoreCase("THREESTATES")) {
                dtype = "TINYINT";
                flen = "1";
                attribs = " -1";
            } else if (dtype.equalsIgnoreCase("LIST")) {
                dtype = "VARCHAR";
            }
            String buildSql = alterInvoice + (multi ? asql : "") + " add `" + fname + "` " + dtype;

            if (ApplicationHelper.hasText(flen)) {
                buildSql += "(" + flen + ") ";
            }

            if (ApplicationHelper.hasText(attribs)) {
                buildSql += "  NOT NULL DEFAULT " + attribs;
            } else {
                buildSql += " NULL";
            }

            alterInvoice = buildSql + (multi ? ";" + split : ",");
        }
        if (!multi) {
            alterInvoice = ApplicationHelper.removeLastChar(alterInvoice, ',') + ";" + split;
        }
        
         String alterInvoiceP = "";
        asql = "alter ignore table `invoicep_cust` ";
        if (!multi) {
            alterInvoiceP = asql;
        }

         frs = dbConn.query("SELECT * FROM `invoicep_cust_fields`");
        while (frs.next()) {
            String fname = frs.getString("FieldName");
            String dtype = frs.getString("DataType");
            String flen = frs.getString("Length");

            String attribs = "";
            if (dtype.equalsIgnoreCase("BOOL")) {
                dtype = "TINYINT";
                flen = "1";
                attribs = " 0";
            } else if (dtype.equalsIgnoreCase("THREESTATES")) {
                dtype = "TINYINT";
                flen = "1";
                attribs = " -1";
            } else if (dtype.equalsIgnoreCase("LIST")) {
                dtype = "VARCHAR";
            }
            String buildSql = alterInvoiceP + (multi ? asql : "") + " add `" + fname + "` " + dtype;

            if (ApplicationHelper.hasText(flen)) {
                buildSql += "(" + flen + ") ";
            }

            if (ApplicationHelper.hasText(attribs)) {
                buildSql += "  NOT NULL DEFAULT " + attribs;
            } else {
                buildSql += " NULL";
            }

            alterInvoiceP = buildSql + (multi ? ";" + split : ",");
        }
        if (!multi) {
            alterInvoiceP = ApplicationHelper.removeLastChar(alterInvoiceP, ',') + ";" + split;
        }

        String alterSupplier = "";
        asql = "alter ignore table `suppliers_cust` ";
        if (!multi) {
            alterSupplier = asql;
        }

         // Supplier, services, products, raw materials and porder_b fields repeat the same pattern
         // in that order.
         frs = dbConn.query("SELECT * FROM `suppliers_cust_fields`");
        while (frs.next()) {
            String fname = frs.getString("FieldName");
            String dtype = frs.getString("DataType");
            String flen = frs.getString("Length");

            String attribs = "";
            if (dtype.equalsIgnoreCase("BOOL")) {
                dtype = "TINYINT";
                flen = "1";
                attribs = " 0";
            } else if (dtype.equalsIgnoreCase("THREESTATES")) {
                dtype = "TINYINT";
                flen = "1";
                attribs = " -1";
            } else if (dtype.equalsIgnoreCase("LIST")) {
                dtype = "VARCHAR";
            }
            String buildSql = alterSupplier + (multi ? asql : "") + " add `" + fname + "` " + dtype;

            if (ApplicationHelper.hasText(flen)) {
                buildSql += "(" + flen + ") ";
            }

            if (ApplicationHelper.hasText(attribs)) {
                buildSql += "  NOT NULL DEFAULT " + attribs;
            } else {
                buildSql += " NULL";
            }

            alterSupplier = buildSql + (multi ? ";" + split : ",");
        }
        if (!multi) {
            alterSupplier = ApplicationHelper.removeLastChar(alterSupplier, ',') + ";" + split;
        }

        String alterServices = "";
        asql = "alter ignore table `services_cust` ";
        if (!multi) {
            alterServices = asql;
        }

         frs = dbConn.query("SELECT * FROM `services_cust_fields`");
        while (frs.next()) {
            String fname = frs.getString("FieldName");
            String dtype = frs.getString("DataType");
            String flen = frs.getString("Length");

            String attribs = "";
            if (dtype.equalsIgnoreCase("BOOL")) {
                dtype = "TINYINT";
                flen = "1";
                attribs = " 0";
            } else if (dtype.equalsIgnoreCase("THREESTATES")) {
                dtype = "TINYINT";
                flen = "1";
                attribs = " -1";
            } else if (dtype.equalsIgnoreCase("LIST")) {
                dtype = "VARCHAR";
            }
            String buildSql = alterServices + (multi ? asql : "") + " add `" + fname + "` " + dtype;

            if (ApplicationHelper.hasText(flen)) {
                buildSql += "(" + flen + ") ";
            }

            if (ApplicationHelper.hasText(attribs)) {
                buildSql += "  NOT NULL DEFAULT " + attribs;
            } else {
                buildSql += " NULL";
            }

            alterServices = buildSql + (multi ? ";" + split : ",");
        }
        if (!multi) {
            alterServices = ApplicationHelper.removeLastChar(alterServices, ',') + ";" + split;
        }

        String alterProducts = "";
        asql = "alter ignore table `products_cust` ";
        if (!multi) {
            alterProducts = asql;
        }

         frs = dbConn.query("SELECT * FROM `products_cust_fields`");
        while (frs.next()) {
            String fname = frs.getString("FieldName");
            String dtype = frs.getString("DataType");
            String flen = frs.getString("Length");

            String attribs = "";
            if (dtype.equalsIgnoreCase("BOOL")) {
                dtype = "TINYINT";
                flen = "1";
                attribs = " 0";
            } else if (dtype.equalsIgnoreCase("THREESTATES")) {
                dtype = "TINYINT";
                flen = "1";
                attribs = " -1";
            } else if (dtype.equalsIgnoreCase("LIST")) {
                dtype = "VARCHAR";
            }
            String buildSql = alterProducts + (multi ? asql : "") + " add `" + fname + "` " + dtype;

            if (ApplicationHelper.hasText(flen)) {
                buildSql += "(" + flen + ") ";
            }

            if (ApplicationHelper.hasText(attribs)) {
                buildSql += "  NOT NULL DEFAULT " + attribs;
            } else {
                buildSql += " NULL";
            }

            alterProducts = buildSql + (multi ? ";" + split : ",");
        }
        if (!multi) {
            alterProducts = ApplicationHelper.removeLastChar(alterProducts, ',') + ";" + split;
        }

        String alterRawMaterials = "";
        asql = "alter ignore table `rawmaterials_cust` ";
        if (!multi) {
            alterRawMaterials = asql;
        }

         frs = dbConn.query("SELECT * FROM `rawmaterials_cust_fields`");
        while (frs.next()) {
            String fname = frs.getString("FieldName");
            String dtype = frs.getString("DataType");
            String flen = frs.getString("Length");

            String attribs = "";
            if (dtype.equalsIgnoreCase("BOOL")) {
                dtype = "TINYINT";
                flen = "1";
                attribs = " 0";
            } else if (dtype.equalsIgnoreCase("THREESTATES")) {
                dtype = "TINYINT";
                flen = "1";
                attribs = " -1";
            } else if (dtype.equalsIgnoreCase("LIST")) {
                dtype = "VARCHAR";
            }
            String buildSql = alterRawMaterials + (multi ? asql : "") + " add `" + fname + "` " + dtype;

            if (ApplicationHelper.hasText(flen)) {
                buildSql += "(" + flen + ") ";
            }

            if (ApplicationHelper.hasText(attribs)) {
                buildSql += "  NOT NULL DEFAULT " + attribs;
            } else {
                buildSql += " NULL";
            }

            alterRawMaterials = buildSql + (multi ? ";" + split : ",");
        }
        if (!multi) {
            alterRawMaterials = ApplicationHelper.removeLastChar(alterRawMaterials, ',') + ";" + split;
        }

        String alterPorderB = "";
        asql = "alter ignore table `porder_b_cust` ";
        if (!multi) {
            alterPorderB = asql;
        }

         frs = dbConn.query("SELECT * FROM `porder_b_cust_fields`");
        while (frs.next()) {
            String fname = frs.getString("FieldName");
            String dtype = frs.getString("DataType");
            String flen = frs.getString("Length");

            String attribs = "";
            if (dtype.equalsIgnoreCase("BOOL")) {
                dtype = "TINYINT";
                flen = "1";
                attribs = " 0";
            } else if (dtype.equalsIgnoreCase("THREESTATES")) {
                dtype = "TINYINT";
                flen = "1";
                attribs = " -1";
            } else if (dtype.equalsIgnoreCase("LIST")) {
                dtype = "VARCHAR";
            }
            String buildSql = alterPorderB + (multi ? asql : "") + " add `" + fname + "` " + dtype;

            if (ApplicationHelper.hasText(flen)) {
                buildSql += "(" + flen + ") ";
            }

            if (ApplicationHelper.hasText(attribs)) {
                buildSql += "  NOT NULL DEFAULT " + attribs;
            } else {
                buildSql += " NULL";
            }

            alterPorderB = buildSql + (multi ? ";" + split : ",");
        }
        if (!multi) {
            alterPorderB = ApplicationHelper.removeLastChar(alterPorderB, ',') + ";" + split;
        }

        // The order of the statements in the output follows this concatenation. It is independent
        // of the order the tables were read in.
        String back = alterCust + alterStaff + alterInvoice +alterInvoiceP+ alterSupplier + alterServices + alterProducts + alterRawMaterials + alterPorderB;

        // The CREATE TABLE statements always come after all the ALTER statements, and they use the
        // same split and multi values.
        return back + this.buildCreateTablesSql(dbConn, split, multi);

    }

    // For each table named in `shareddatabase`, emits a CREATE TABLE IF NOT EXISTS statement. The
    // statement copies the live table's column names and types, makes every column except ID
    // nullable, and ends in an InnoDB engine clause with an auto-increment ID primary key. The
    // statements are joined with split.
    protected String buildCreateTablesSql(DbConnection dbConn, String split, boolean multi) {
        StringBuilder sb = new StringBuilder();

        QueryResult frs = dbConn.query("SELECT `TableName` FROM `shareddatabase`");
        while (frs.next()) {
            // The start position is recorded so a failed table can be cut out of the builder
            // without leaving a half-written statement.
            int start = sb.length();
            try {
                String t_name = frs.getString("TableName");
                sb.append(" CREATE TABLE IF NOT EXISTS `").append(t_name).append("` ("
                        + "`ID` int NOT NULL auto_increment,");

                // The column list comes from SHOW COLUMNS on the live table, in table order.
                QueryResult rs = dbConn.query("SHOW COLUMNS FROM `" + t_name + "`");
                // the first column is skipped; `ID` is declared above
                rs.next();

                while (rs.next()) {
                    // Only the name and type are copied. Other column attributes reported by SHOW
                    // COLUMNS, such as defaults and keys, are not reproduced.
                    sb.append(" `" + rs.getString("Field") + "` " + rs.getString("Type") + " NULL,");
                }

                sb.append("PRIMARY KEY  (`ID`)) ENGINE=InnoDB;" + split);
            } catch (Exception ee) {
                // An error on one table discards only that table's text and prints the message.
                // The loop then goes on with the next table name.
                sb.setLength(start);
                System.out.println(ee.getMessage());
            }

        }
        // The outer result is released once every table has been processed.
        frs.release();

        return sb.toString();
    }

    /**
     * Returns a short description of the servlet.
     *
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        return "getClientRes";
    }

}
