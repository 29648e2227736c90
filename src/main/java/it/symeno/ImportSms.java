package it.symeno;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.provider.Telephony;
import android.support.annotation.NonNull;
import android.util.Log;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import it.symeno.adapter.FileAdapter;
import it.symeno.exception.MyException;
import it.symeno.utils.Costanti;
import it.symeno.utils.CsvParser;
import it.symeno.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.supercsv.cellprocessor.Optional;
import org.supercsv.cellprocessor.ParseDate;
import org.supercsv.cellprocessor.constraint.NotNull;
import org.supercsv.cellprocessor.ift.CellProcessor;
import org.supercsv.exception.SuperCsvException;
import org.supercsv.io.CsvListReader;
import org.supercsv.io.ICsvListReader;
import org.supercsv.prefs.CsvPreference;

@SuppressLint("DefaultLocale")
public class ImportSms extends SuperActivity {

    static int NBU_EXPLORER_1 = 1;
    static int NBU_EXPLORER_1_TT = 2;
    static int NBU_EXPLORER_2 = 3;
    static int NBU_EXPLORER_2_TT = 4;

    /**
     * Browsing state for refreshFileList: mRootNode is the external storage root, mCurrentNode is
     * the directory being listed, and mLastNode is set to that same directory on each refresh.
     */
    private File mCurrentNode = null;
    private File mLastNode = null;
    private File mRootNode = null;

    /**
     * Rebuilt on every refreshFileList call: mDirectory and mCsvFiles hold one directory's
     * subfolders and .csv files, and mFiles is what the adapter shows, ordered as root, current,
     * folders, CSV files.
     */
    private ArrayList<File> mFiles = new ArrayList<File>();
    private ArrayList<File> mDirectory = new ArrayList<File>();
    private ArrayList<File> mCsvFiles = new ArrayList<File>();
    @SuppressWarnings("unused")
    private ListView fileLista;
    @SuppressWarnings("unused")
    private Context context;
    FileAdapter adapter = null;
    /**
     * alert caches the import confirmation dialog across picks; progressDialog is created anew by
     * each task in onPreExecute and also supplies the context for the task's error dialog.
     */
    AlertDialog alert;
    ProgressDialog progressDialog;
    /**
     * Request code for the document picker; onActivityResult uses it to tell that result apart
     * from request code 1, which ripristinaSmsAppDefault uses for the default-SMS change.
     */
    private static final int READ_REQUEST_CODE = 42;
    /**
     * counter counts rows actually inserted and totaleSms counts rows found in the counting pass;
     * doInBackground resets both and onProgressUpdate formats both into the spinner message.
     */
    int counter = 0;
    int totaleSms = 0;
    ImportSms importSms;

    /**
     * Outcome of the last import: doInBackground clears it, the parsers store whatever they catch,
     * and onPostExecute reads it to choose between the format error dialog, a toast, the shared
     * handler and the thanks dialog. onCreate also stores a setup failure here.
     */
    private Exception exception;
    /**
     * Every parser and header-sniffing helper opens a fresh stream on this URI, so it must be set
     * by the picker result before the task starts; uriSms below is the provider table each SMS row
     * is inserted into.
     */
    Uri uriCsv;
    Uri uriSms = Uri.parse("content://sms");

    /**
     * Copied from the launching intent in onCreate; scopo chooses SMS or contact import and the
     * two format strings choose the parser, all compared ignoring case.
     */
    String formatoSms;
    String formatoContatti;
    String scopo;
    AsyncImportSms asyncImportSms;

    /**
     * The extras are read before the try, so they are set even when setup fails and
     * handleException runs. Setup and the picker launch share one try: a failure is stored in
     * exception and handed to handleException instead of ending onCreate, so the banner and title
     * below are still set up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        importSms = this;
        formatoSms = getIntent().getStringExtra("FORMATO_CVS");
        formatoContatti = getIntent().getStringExtra("FORMATO_CONTATTI");
        scopo = getIntent().getStringExtra("SCOPO");
        loadInterstitial();

        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.import_sms_manager);
            init();
        } catch (Exception e) {
            e.printStackTrace();
            exception = e;
            handleException(e, importSms);
        }

        LinearLayout layout = (LinearLayout)findViewById(R.id.advImportSmsManager);
        mostraAdView(layout);

        // The title follows scopo; a value other than the two handled here leaves the default
        // title.
        if (scopo.equalsIgnoreCase("SCOPO_SMS"))
            setTitle(getResources().getString(R.string.import_sml_title));

        if (scopo.equalsIgnoreCase("SCOPO_CONTATTI"))
            setTitle(getResources().getString(R.string.import_contact_title));
        // context is assigned after init has launched the picker; it is first read in
        // onActivityResult, which runs only once the picker returns.
        context = this;

    }

    private void init() {
        performFileSearch();
    }

    /**
     * Opens the system document picker for any openable document of any MIME type, so the choice
     * of a CSV is left to the user and checked only when parsing. The chosen URI comes back in
     * onActivityResult under READ_REQUEST_CODE.
     */
    public void performFileSearch() {
      Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
      intent.addCategory(Intent.CATEGORY_OPENABLE);
      intent.setType("*/*");
      startActivityForResult(intent, READ_REQUEST_CODE);
    }

    /**
     * Lists one directory under external storage, with both root and current node defaulting to
     * the storage root on the first call. Example: a folder holding subfolder A, b.CSV and c.txt
     * yields [root, current, A, b.CSV]. The .csv test is on the lowercased name, other files are
     * dropped, and folders are inserted at index 2 so they follow the two fixed entries and
     * precede the CSV files.
     */
    public void refreshFileList() {
        File[] files = null;

        if (mRootNode == null)
            mRootNode = new File(Environment.getExternalStorageDirectory()
                    .toString());

        if (mCurrentNode == null)
            mCurrentNode = mRootNode;

        // listFiles returns null when the node cannot be listed as a directory; the null check
        // below then leaves only the two fixed entries.
        files = mCurrentNode.listFiles();
        mLastNode = mCurrentNode;

        mFiles.clear();
        mDirectory.clear();
        mCsvFiles.clear();

        mFiles.add(mRootNode);
        mFiles.add(mLastNode);

        if (files != null && files.length > -1) {
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    mDirectory.add(files[i]);
                } else if (files[i].getName().toLowerCase().endsWith(".csv")) {
                    mCsvFiles.add(files[i]);
                }
            }
        }

        mFiles.addAll(2, mDirectory);
        mFiles.addAll(mCsvFiles);
        adapter = new FileAdapter(this, R.id.fileName, mFiles);

        fileLista.setAdapter(adapter);
    }

    /**
     * Adapter-view overload: takes the dialog context from the clicked view and delegates to the
     * Context version.
     */
    public AlertDialog.Builder creaBuilder(AdapterView<?> parent) {
        return creaBuilder(parent.getContext());
    }

    /**
     * Builds the non-cancelable import confirmation. Yes creates and starts a new AsyncImportSms
     * each time, because an AsyncTask instance can execute only once. No does nothing and leaves
     * the user on this screen.
     */
    @NonNull
    private AlertDialog.Builder creaBuilder(Context parent) {
        AlertDialog.Builder builder = new AlertDialog.Builder(parent);
        builder.setMessage(R.string.question_csv_import)
               .setCancelable(false)
               .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                   public void onClick(final DialogInterface dialog, final int id) {

                       asyncImportSms  = new AsyncImportSms();
                       asyncImportSms.execute();
                   }
               })
               .setNegativeButton("No", new DialogInterface.OnClickListener() {
                   public void onClick(final DialogInterface dialog, final int id) {
                        //se non importi non do nulla
                   }
               });
        return builder;
    }
    

    /**
     * Runs the import off the UI thread. onPreExecute shows a spinner, doInBackground dispatches
     * to one parser, onProgressUpdate rewrites the spinner text after each insert, and
     * onPostExecute closes the spinner and reports the result. It reads and writes the activity
     * fields counter, totaleSms and exception rather than passing values through its generic
     * parameters.
     */
    public class AsyncImportSms extends AsyncTask<Void, Integer,Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            String messaggio = getResources().getString(R.string.sms_importing);
            // The spinner is indeterminate, so the count reaches the user only through the message
            // text that onProgressUpdate replaces.
            progressDialog = new ProgressDialog(importSms);
            progressDialog.setCancelable(true);
            progressDialog.setMessage(messaggio);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setProgress(0);
            progressDialog.show();

        }

        /**
         * The published value is not read; the text is the scopo-specific format string filled
         * with counter and then totaleSms as strings, so 12 inserted out of 40 found fills the two
         * placeholders with 12 and 40 in that order.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            String testo = null;

            if (scopo.equalsIgnoreCase("SCOPO_SMS"))
                testo = getResources().getString(R.string.sms_imported);

            if (scopo.equalsIgnoreCase("SCOPO_CONTATTI"))
                testo = getResources().getString(R.string.contacts_imported);

            testo = String.format(testo, counter + "", totaleSms + "");
            progressDialog.setMessage(testo);

        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Closing the spinner is guarded, so a failure there still lets the default SMS app be
            // offered back and the outcome be reported.
            try {
                if (progressDialog.isShowing())
                    progressDialog.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // anche un'importazione fallita ripristina l'app SMS predefinita
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT)
                ripristinaSmsAppDefault();
            // The branch follows the stored exception. A SuperCsvException (a cell processor or
            // column count rejected a row) gets the format-specific error dialog. A MyException
            // (no rows, or an insert the provider refused) shows its message in a toast. Anything
            // else goes to the shared handler, and no exception gives the thanks dialog.
            if (exception instanceof SuperCsvException) {
                AlertDialog.Builder builder = creaBuilder();
                builder.create().show();
                return;
            } else if (exception instanceof MyException) {
                Toast toast = new Toast(importSms);
                configura(toast, exception.getMessage());
                toast.show();
                return;
            } else if (exception != null) {
                handleException(exception, importSms);
                return;
            } else if (exception == null) {
                AlertDialog.Builder builder1 = new AlertDialog.Builder(ImportSms.this);
                builder1.setTitle(R.string.app_name)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        // OK closes the thanks dialog and shows the interstitial only if it has
                        // finished loading; otherwise nothing more happens.
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            if (mInterstitialAd.isLoaded()) {
                                 mInterstitialAd.show();
                            }
                        }
                    });
                builder1.setMessage(R.string.thanks_message);
                // The dialog is shown only while the activity is not finishing, since the user may
                // have left while the import ran.
                if(importSms.isFinishing() == false)
                    builder1.show();
            }
        }

        /**
         * Error dialog for a malformed CSV. A format hint is set only for SMS imports in the
         * nokia, MagicBerry, NbuExplorer and BlackberryExtractor formats; other formats and
         * contact imports get only the title and OK. Its context comes from progressDialog, so it
         * relies on onPreExecute having created that dialog.
         */
        @NonNull
        private AlertDialog.Builder creaBuilder() {
            AlertDialog.Builder builder = new AlertDialog.Builder(progressDialog.getContext());
            builder.setTitle(R.string.error)
                   .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                           dialog.cancel();
                       }
                   });
            if (scopo.equalsIgnoreCase("SCOPO_SMS")) {
                if (formatoSms.equalsIgnoreCase("nokia"))
                    builder.setMessage(R.string.error_format_sms_nokia);
                if (formatoSms.equalsIgnoreCase("MagicBerry"))
                    builder.setMessage(R.string.error_format_sms_magicberry);
                if (formatoSms.equalsIgnoreCase("NbuExplorer"))
                    builder.setMessage(R.string.error_format_sms_nbu);
                if (formatoSms.equalsIgnoreCase("BlackberryExtractor"))
                    builder.setMessage(R.string.error_format_sms_blackberry_extractor);
            }
            return builder;
        }

        /**
         * Hands the default SMS role back. Only when this app is the current default and
         * PREF_SMS_TOOLS holds a non-empty SMS_DEFAULT_APP does it show a hint toast and launch
         * the system change-default request for that package, with request code 1. When that
         * request returns, onActivityResult opens the messaging app.
         */
        @TargetApi(Build.VERSION_CODES.KITKAT)
        private void ripristinaSmsAppDefault() {
            String myPackageName = getPackageName();
            SharedPreferences sharedPreferences = getSharedPreferences("PREF_SMS_TOOLS", MODE_PRIVATE);
            String defaultSmsApp = sharedPreferences.getString("SMS_DEFAULT_APP", "");

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                // getDefaultSmsPackage may return null when no default is set, so the null test
                // comes before the comparison.
                if (Telephony.Sms.getDefaultSmsPackage(context) != null && Telephony.Sms.getDefaultSmsPackage(context).equals(myPackageName)) {
                    if (!defaultSmsApp.equals("")) {
                        Toast.makeText(context, getResources().getString(R.string.help_restore_sms_defaut), Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                        intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, defaultSmsApp);
                        startActivityForResult(intent, 1);
                    }
                }
            }
        }

        /**
         * Resets the shared counters and the stored exception so a repeated import starts from
         * zero, then calls the parser matching scopo and the format string. A format that matches
         * nothing runs no parser and ends with no exception and both counts at 0.
         */
        @Override
        protected Void doInBackground(Void... params) {
            exception = null;
            counter = 0;
            totaleSms = 0;

            try {
                if (scopo.equalsIgnoreCase("SCOPO_SMS")) {
                    if (formatoSms.equalsIgnoreCase("android"))
                        parseAndroid();
                    if (formatoSms.equalsIgnoreCase("nokia"))
                        parseNokia();
                    if (formatoSms.equalsIgnoreCase("MagicBerry"))
                        parseMagicBarry();
                    if (formatoSms.equalsIgnoreCase("NbuExplorer"))
                        parseNbuExplorer();
                    if (formatoSms.equalsIgnoreCase("BlackberryExtractor"))
                        parseBlackBarryExtractor();
                    if (formatoSms.equalsIgnoreCase("Dr.Fone"))
                        parseDrPhone();
                    if (formatoSms.equalsIgnoreCase("Easy Backup Restore"))
                        parseEasyBackupRestore();
                }

                if (scopo.equalsIgnoreCase("SCOPO_CONTATTI")) {
                    if (formatoContatti.equalsIgnoreCase("MagicBerry"))
                        parseContactMagicBarry();
                }

            } catch (Exception e) {
                e.printStackTrace();
                exception = e;
            }
            return null;
        }

        /**
         * Drops the first line as headers, rebuilds the rest with CRLF endings, and parses it with
         * the delimiter chosen from the original first line. All rows are converted before any
         * insert, so a row that fails the 21 processors or has another column count aborts the
         * import with nothing written.
         */
        private void parseEasyBackupRestore() throws IOException {
            ICsvListReader listReader = null;
            try {
                CsvPreference preference = estraiCsvPreference();

                InputStream inputStream = getContentResolver().openInputStream(uriCsv);
                BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder builder = new StringBuilder();
                String csvElement;
                // ignoro le intestazioni della prima riga
                boolean primaRiga = true;
                while ((csvElement = br.readLine()) != null) {
                    if (primaRiga) {
                        primaRiga = false;
                        continue;
                    }
                    builder.append(csvElement);
                    builder.append("\r\n");
                }
                br.close();
                String testo = builder.toString();
                StringReader reader = new StringReader(testo);
                listReader = new CsvListReader(reader, preference);

                final CellProcessor[] processors = getProcessorsEasyBackupRestore();
                List<ContentValues> smsImportati = new ArrayList<ContentValues>();
                List<Object> smsRow;
                while ((smsRow = listReader.read(processors)) != null)  {
                    totaleSms++;
                    smsImportati.add(getContentValuesEasyBackupRestore(smsRow));
                }

                // Zero data rows, including a file that holds only its header line, is reported as
                // a MyException, which the catch below stores for the toast.
                if (totaleSms == 0)
                    throw new MyException(getResources().getString(R.string.errore_sms_to_import));


                for (ContentValues values : smsImportati) {
                    Log.i("sms", values.toString());
                    Uri rowUri = getContentResolver().insert(uriSms, values);
                    // A null URI means the provider did not store the row; the first such row ends
                    // the import with MyException, and the rows inserted before it stay.
                    if(rowUri == null) {
                        throw new MyException(getResources().getString(R.string.errore_sms_to_import));
                    } else {
                        counter++;
                        publishProgress(counter);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                exception = e;
            } finally {
                if (listReader != null)
                    listReader.close();
            }
        }

        /**
         * Maps one row: column 0 is the date as epoch milliseconds, 1 the address, 3 the status, 4
         * the body. The upper-cased checks come last, so ricevuto or RICEVUTO in any case gives
         * type 1 and inviato gives type 2. A status that contains none of the words gets no type.
         */
        private ContentValues getContentValuesEasyBackupRestore(List<Object> sms) {
            ContentValues values = new ContentValues();
            String status = (String) sms.get(3);
            if (status.contains("Ricevuto") || status.contains("deliver"))
                values.put("type", 1);
            if (status.contains("Inviato") || status.contains("submit"))
                values.put("type", 2);

            if (status.toUpperCase().contains("RICEVUTO"))
                values.put("type", 1);
            if (status.toUpperCase().contains("INVIATO"))
                values.put("type", 2);

            values.put("address", (String) sms.get(1));
            values.put("date", ((Date) sms.get(0)).getTime());
            values.put("body", (String) sms.get(4));
            return values;
        }

        /**
         * Rewrites each comma-separated line as a quoted, semicolon-separated four-column row,
         * dropping the first line as headers. It then makes a counting pass and an inserting pass
         * over the rewritten text with the same processors.
         */
        private void parseDrPhone() throws IOException {
            ICsvListReader listReader = null;
            try {
                // non uso intestazioni ignoro eesempio (prima riga)
                InputStream inputStream = getContentResolver().openInputStream(uriCsv);
                BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
                // Intestazioni non utilizzate
                br.readLine();
                StringBuilder builder = new StringBuilder();
                String csvElement;

                while ((csvElement = br.readLine()) != null) {
                    // salto la seconda colonna, dalla quinta in poi e' tutto testo del messaggio
                    String[] colonne = csvElement.split(",");
                    String messaggio = "";
                    int i = 0;

                    for(String colonna: colonne) {
                        if (i !=1)
                            if (i < 4)
                                builder.append("\"").append(colonna).append("\";");
                            else
                                messaggio = messaggio + (i > 4 ? "," : "") + colonna;
                        i++;
                    }
                    builder.append("\"").append(messaggio).append("\"");
                    builder.append(Costanti.newline);
                }


                // The rewritten rows always use semicolons, so the north-European preference is
                // fixed here instead of being detected from the file.
                CsvPreference tabulatori = CsvPreference.EXCEL_NORTH_EUROPE_PREFERENCE;
                String testo = builder.toString();

                // creo il reader per la prima passata
                listReader = new CsvListReader(new StringReader(testo), tabulatori);

                // calcolo i messaggi da importare
                final CellProcessor[] processors = getProcessorsDrPhone();
                List<Object> smsRow;
                // This pass also validates. A row with an empty number or type, or whose second
                // column is not an MM-dd-yyyy date, throws before any insert is made.
                while ((smsRow = listReader.read(processors)) != null)
                    totaleSms++;

                if (totaleSms == 0) {
                    throw new MyException(getResources().getString(R.string.errore_sms_to_import));
                }

                // ricreo il reader per la seconda passata
                listReader.close();
                StringReader stringReader = new StringReader(testo);
                listReader = new CsvListReader(stringReader, tabulatori);

                // uso sempre lo stesso processores visto che il formato e' uguale
                while ((smsRow = listReader.read(processors)) != null)  {
                    ContentValues values = new ContentValues();
                    String address = (String) smsRow.get(0);
                    // Every plus sign is stripped, so +15550100 is stored as 15550100. A type
                    // containing Received gives type 1 and one containing Send gives type 2; any
                    // other value leaves both type and date unset.
                    address = address.replace("+", "");
                    values.put("address", address);
                    values.put("body", (String) smsRow.get(3));
                    long dataOre = ((Date) smsRow.get(1)).getTime();
                    long dataMinuti =  ((Date)smsRow.get(1)).getTime();
                    String tipo = (String) smsRow.get(2);
                    if (tipo.contains("Received")) {
                        values.put("type", 1);
                        values.put("date", dataMinuti);
                    }
                    if (tipo.contains("Send")) {
                        values.put("type", 2);
                        values.put("date", dataOre);
                    }

                    Uri rowUri = getContentResolver().insert(uriSms, values);
                    if(rowUri == null) {
                        throw new MyException(getResources().getString(R.string.errore_sms_to_import));
                    } else {
                        counter++;
                        publishProgress(counter);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                exception = e;
            } finally {
                if (listReader != null)
                    listReader.close();
            }

        }

        /**
         * Skips the header line, parses the rest with the delimiter detected from the file's first
         * line, counts and validates every row, then re-reads the buffered text to insert. Columns
         * are date, type, number and text. The plus sign is stripped from the number, and Received
         * or Sent give type 1 or 2; anything else leaves type and date unset.
         */
        private void parseBlackBarryExtractor() throws IOException{
            ICsvListReader listReader = null;
            try {
                final CsvPreference tabulatori = estraiCsvPreference();

                InputStream inputStream = getContentResolver().openInputStream(uriCsv);
                BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
                String csvElement;

                // ignoro le intestazioni della prima riga
                br.readLine();
                StringBuilder builder = new StringBuilder();

                while ((csvElement = br.readLine()) != null)  {
                    builder.append(csvElement);
                    builder.append(Costanti.newline);
                }
                String testo = builder.toString();

                // creo il reader per la prima passata
                listReader = new CsvListReader(new StringReader(testo), tabulatori);

                // calcolo i messaggi da importare
                final CellProcessor[] processors = getProcessorsBackBarryExtractor();
                List<Object> smsRow;
                while ((smsRow = listReader.read(processors)) != null)
                    totaleSms++;

                if (totaleSms == 0) {
                    throw new MyException(getResources().getString(R.string.errore_sms_to_import));
                }

                // ricreo il reader per la seconda passata
                listReader.close();
                StringReader stringReader = new StringReader(testo);
                listReader = new CsvListReader(stringReader, tabulatori);

                // uso sempre lo stesso processores visto che il formato e' uguale
                while ((smsRow = listReader.read(processors)) != null)  {
                    ContentValues values = new ContentValues();
                    String address = (String) smsRow.get(2);
                    address = address.replace("+", "");
                    values.put("address", address);
                    values.put("body", (String) smsRow.get(3));
                    long dataOre = ((Date) smsRow.get(0)).getTime();
                    long dataMinuti =  ((Date)smsRow.get(0)).getTime();
                    String tipo = (String) smsRow.get(1);
                    if (tipo.contains("Received")) {
                        values.put("type", 1);
                        values.put("date", dataMinuti);
                    }
                    if (tipo.contains("Sent")) {
                        values.put("type", 2);
                        values.put("date", dataOre);
                    }
                    Uri rowUri = getContentResolver().insert(uriSms, values);
                    if(rowUri == null) {
                        throw new MyException(getResources().getString(R.string.errore_sms_to_import));
                    } else {
                        counter++;
                        publishProgress(counter);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                exception = e;
            } finally {
                if (listReader != null)
                    listReader.close();
            }

        }

        /**
         * Reads the file as is without skipping a line, so the first line is parsed as data and
         * its first semicolon cell also sets the date pattern through getProcessorsNbuExplorer.
         * Columns are date, direction, number, contact name and body.
         */
        private void parseNbuExplorer() throws IOException {
            ICsvListReader listReader = null;
            try {
                final CellProcessor[] processors = getProcessorsNbuExplorer();
                final CsvPreference tabulatori = CsvPreference.EXCEL_NORTH_EUROPE_PREFERENCE;
                InputStream inputStream = getContentResolver().openInputStream(uriCsv);
                BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
                // non ignoro le intestazioni
                listReader = new CsvListReader(br, tabulatori);

                List<Object> smsRow;
                while ((smsRow = listReader.read(processors)) != null) {
                    totaleSms++;
                }

                if (totaleSms == 0) {
                    throw new MyException(getResources().getString(R.string.errore_sms_to_import));
                }

                // The counting pass consumed the stream, so a new one is opened from uriCsv for
                // the inserting pass.
                listReader.close();
                ContentResolver contentResolver = getContentResolver();
                InputStream bufInputStream = contentResolver.openInputStream(uriCsv);
                br = new BufferedReader(new InputStreamReader(bufInputStream));
                listReader = new CsvListReader(br, tabulatori);

                while ((smsRow = listReader.read(processors)) != null) {
                    ContentValues values = new ContentValues();
                    String telefono = (String) smsRow.get(2);
                    String nome = (String) smsRow.get(3);
                    // Name and number are written only when present; the name text goes into the
                    // person column unchanged.
                    if (nome != null)
                        values.put("person", nome);
                    if (telefono != null)
                        values.put("address", telefono);

                    values.put("body", (String) smsRow.get(4));
                    long data = ((Date)smsRow.get(0)).getTime();
                    String type = (String) smsRow.get(1);
                    // Direction rule traced: a value containing from gives type 1, a value
                    // containing to or a missing value gives type 2, and any other value gets no
                    // type and no date.
                    if (type != null && !type.contains("to")) {
                        if (type.contains("from")) { // from
                            values.put("type", 1);
                            values.put("date", data);
                        }
                    } else { // to
                        values.put("type", 2);
                        values.put("date", data);
                    }
                    Log.i(this.getClass().getCanonicalName(), values.toString());
                    Uri rowUri = getContentResolver().insert(uriSms, values);
                    if(rowUri == null) {
                        throw new MyException(getResources().getString(R.string.errore_sms_to_import));
                    } else {
                        counter++;
                        publishProgress(counter);
                    }
                }
            } catch (Exception e) {
                    e.printStackTrace();
                    exception = e;
            } finally {
                if (listReader != null)
                    listReader.close();
            }
        }

        /**
         * Keeps only lines that start with a double quote and picks the delimiter from their comma
         * count. It then reads the rows and writes each contact as its own ContactsContract batch.
         * Rows read before a parse error are still imported, and a failing batch stops the
         * contacts after it while earlier ones remain saved.
         */
        private void parseContactMagicBarry() throws IOException {
            ICsvListReader listReader = null;
            try {
                InputStream inputStream = getContentResolver().openInputStream(uriCsv);
                BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
                final CellProcessor[] processors;
                String csvElement;
                StringBuilder builder = new StringBuilder();
                // il separatore a volte e' la ,a volte e' il ;
                Boolean colonnaUnica = false;

                // seleziono solo le righe che iniziano per "
                // ignoro tutte le intestazioni
                processors = getProcessorsContactMagicBarry();
                while ((csvElement = br.readLine()) != null)  {
                    if (csvElement.startsWith("\"")) {
                        builder.append(csvElement);
                        builder.append(Costanti.newline);
                        // The test stops at the first match: with 32 processors, a kept line that
                        // splits on commas into exactly 32 parts selects the standard comma
                        // preference; if no line does, the semicolon preference is used.
                        if (!colonnaUnica) {
                            String[] colonne = csvElement.split(",");
                            // se ha quel numero di colonne probabilmente e a colonna unica
                            if (colonne.length == processors.length)
                                colonnaUnica = true;
                        }
                    }
                }

                CsvPreference tabulatori;
                String testo = builder.toString();

                if (colonnaUnica)
                    tabulatori = CsvPreference.STANDARD_PREFERENCE;
                else
                    tabulatori = CsvPreference.EXCEL_NORTH_EUROPE_PREFERENCE;

                StringReader reader = new StringReader(testo);
                listReader = new CsvListReader(reader, tabulatori);

                List<Object> contatti;
                List<List<Object>> elencoContatti = new ArrayList<List<Object>>();

                // A row that breaks parsing ends reading early instead of failing the import; the
                // rows collected so far go on to be inserted, and totaleSms counts only those.
                try {
                   while ((contatti = listReader.read(processors)) != null)  {
                       elencoContatti.add(contatti);
                       totaleSms++;
                   }
                } catch (Exception e) {
                    // anche se lancio una exception io continuo
                    e.printStackTrace();
                }

                if (totaleSms == 0)
                    throw new MyException(getResources().getString(R.string.errore_sms_to_import));

               int indiceRaw = 0;
               for (List<Object> rigaContatto: elencoContatti) {

                ArrayList<ContentProviderOperation> ops =
                        new ArrayList<ContentProviderOperation>();

                // ops is recreated for each contact, so indiceRaw is always 0 and equals the
                // literal 0 back references used by the email, phone and note inserts; all of them
                // attach their data row to the raw contact created first in the same batch.
                indiceRaw = ops.size();
                // Null account type and name leave the raw contact tied to no account.
                ops.add(ContentProviderOperation.newInsert(
                        RawContacts.CONTENT_URI)
                        .withValue(RawContacts.ACCOUNT_TYPE, null)
                        .withValue(RawContacts.ACCOUNT_NAME, null)
                        .build());

                ContentProviderOperation.Builder builder2 = ContentProviderOperation.newInsert(Data.CONTENT_URI)
                .withValueBackReference(
                            ContactsContract.Data.RAW_CONTACT_ID,
                            indiceRaw)
                .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);

                // Column mapping: 0 prefix, 1 given name, 2 family name, 3 note, 5 home email, 6
                // work phone, 7 work-mobile phone, 8 home phone, 9 other phone. Each data row is
                // added only when its cell is non-null.
                if (rigaContatto.get(1) != null)
                     builder2 = builder2.withValue(StructuredName.GIVEN_NAME, rigaContatto.get(1));
                if (rigaContatto.get(2) != null)
                    builder2 = builder2.withValue(StructuredName.FAMILY_NAME, rigaContatto.get(2));
                if (rigaContatto.get(0) != null)
                   builder2 = builder2.withValue(StructuredName.PREFIX, rigaContatto.get(0));
                ops.add(builder2.build());

                Object email = rigaContatto.get(5);
                if (email != null) {
                    ops.add(ContentProviderOperation.newInsert(
                            ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(
                                    ContactsContract.Data.RAW_CONTACT_ID,
                                    0)
                            .withValue(
                                    ContactsContract.Data.MIMETYPE,
                                    ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                            .withValue(
                                    ContactsContract.CommonDataKinds.Email.DATA,
                                    email)
                                    .withValue(
                                            ContactsContract.CommonDataKinds.Email.TYPE,
                                            ContactsContract.CommonDataKinds.Email.TYPE_HOME)
                            .build());
                }

                Object lavoro = rigaContatto.get(6);
                if (lavoro != null) {
                    ops.add(creaTelefono(lavoro, ContactsContract.CommonDataKinds.Phone.TYPE_WORK)
                            .build());
                }

                Object fax =  rigaContatto.get(7);
                if (fax != null) {
                    ops.add(creaTelefono(fax, ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE)
                            .build());
                }

                Object casa =  rigaContatto.get(8);
                if (casa != null) {
                    ops.add(creaTelefono(casa, ContactsContract.CommonDataKinds.Phone.TYPE_HOME)
                            .build());
                }

                Object cellulare =  rigaContatto.get(9);
                if (cellulare != null) {
                    ops.add(creaTelefono(cellulare, ContactsContract.CommonDataKinds.Phone.TYPE_OTHER)
                            .build());
                }

                Object note =  rigaContatto.get(3);
                if (note != null) {
                    ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                            .withValueBackReference(
                                    ContactsContract.Data.RAW_CONTACT_ID,
                                    0)
                            .withValue(
                                    ContactsContract.Data.MIMETYPE,
                                    Note.CONTENT_ITEM_TYPE)
                            .withValue(
                                    Note.NOTE,
                                   note)
                               .build());
                }

                // One applyBatch per contact. A failing batch throws into the outer catch, so
                // contacts before it stay saved and the rest are skipped; counter counts the
                // applied batches.
                getContentResolver().applyBatch(
                        ContactsContract.AUTHORITY, ops);

                counter++;
                publishProgress(counter);
               }


            } catch (Exception e) {
                e.printStackTrace();
                exception = e;
            } finally {
                if (listReader != null)
                    listReader.close();
            }

        }

        /**
         * Builds a phone data insert whose raw contact id is the result of operation 0 in the same
         * batch, so the caller must add it to a list whose first operation is the raw contact
         * insert. The builder is returned unbuilt for the caller to finish.
         */
        @NonNull
        private ContentProviderOperation.Builder creaTelefono(Object data, int tipo) {
            return ContentProviderOperation.newInsert(
                    ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(
                            ContactsContract.Data.RAW_CONTACT_ID,
                            0)
                    .withValue(
                            ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                            .withValue(
                                    ContactsContract.CommonDataKinds.Phone.TYPE,
                                    tipo)
                                    .withValue(
                                            ContactsContract.CommonDataKinds.Phone.NUMBER,
                                            data);
        }

        /**
         * Keeps only lines beginning with a double quote, which drops the headers, then counts and
         * validates them with five processors before re-reading the kept text to insert. The
         * delimiter comes from the original first line, so a header such as sms;... selects
         * semicolons even though that header is not itself parsed.
         */
        @SuppressLint("DefaultLocale")
        private void parseMagicBarry() throws IOException, Resources.NotFoundException, MyException {
            ICsvListReader listReader = null;
            try {
                InputStream inputStream = getContentResolver().openInputStream(uriCsv);
                BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder builder = new StringBuilder();
                String csvElement;

                // seleziono solo le righe che iniziano per "
                // ignoro tutte le intestazioni
                while ((csvElement = br.readLine()) != null)  {
                    if (csvElement.startsWith("\"")) {
                        builder.append(csvElement);
                        builder.append(Costanti.newline);
                    }
                }

                String testo = builder.toString();
                StringReader reader = new StringReader(testo);
                CsvPreference tabulatori = estraiCsvPreference();

                listReader = new CsvListReader(reader, tabulatori);

                final CellProcessor[] processors = getProcessorsMagicBarry();
                List<Object> smsRow;
                while ((smsRow = listReader.read(processors)) != null)  {
                    totaleSms++;
                }

                if (totaleSms == 0) {
                    throw new MyException(getResources().getString(R.string.errore_sms_to_import));
                }

                listReader.close();

                reader = new StringReader(testo);
                listReader = new CsvListReader(reader, tabulatori);
                while ((smsRow = listReader.read(processors)) != null)  {
                    ContentValues values = new ContentValues();
                    values.put("address", (String) smsRow.get(3));
                    values.put("body", (String) smsRow.get(4));
                    // Column 0 holds the direction: Received rows take their date from column 2
                    // and Sent rows from column 1; a row with neither word gets no type and no
                    // date.
                    long dataOre = ((Date) smsRow.get(1)).getTime();
                    long dataMinuti =  ((Date)smsRow.get(2)).getTime();
                    String tipo = (String) smsRow.get(0);
                    if (tipo.contains("Received")) {
                        values.put("type", 1);
                        values.put("date", dataMinuti);
                    }
                    if (tipo.contains("Sent")) {
                        values.put("type", 2);
                        values.put("date", dataOre);
                    }

                    Uri rowUri = getContentResolver().insert(uriSms, values);
                    if(rowUri == null) {
                        throw new MyException(getResources().getString(R.string.errore_sms_to_import));
                    } else {
                        counter++;
                        publishProgress(counter);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                exception = e;
            } finally {
                if (listReader != null)
                    listReader.close();
            }

        }

        /**
         * Picks four- or eight-column processors from the first line's column count, then reads
         * the whole file twice from fresh streams, once to count and validate and once to insert.
         * No line is skipped, so the first line must itself pass the processors.
         */
        private void parseNokia() throws FileNotFoundException, IOException, MyException {
            ICsvListReader listReader = null;
            try {
                CsvPreference tabulatori = estraiCsvPreference();
                int colonne = estraiTipoProcessorsNokia();
                final CellProcessor[] processors;
                InputStream inputStream = getContentResolver().openInputStream(uriCsv);
                BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
                listReader = new CsvListReader(br, tabulatori);

                // A count above 4 selects the eight-column layout; 4 or fewer selects the
                // four-column one.
                if (colonne > 4)
                    processors = getProcessorsNokia8colonne();
                else
                    processors = getProcessorsNokia4colonne();

                List<Object> smsRow;
                while ((smsRow = listReader.read(processors)) != null)  {
                    totaleSms++;
                }
                if (totaleSms == 0) {
                    throw new MyException(getResources().getString(R.string.errore_sms_to_import));
                }

                listReader.close();
                inputStream = getContentResolver().openInputStream(uriCsv);
                br = new BufferedReader(new InputStreamReader(inputStream));
                listReader = new CsvListReader(br, tabulatori);
                while ((smsRow = listReader.read(processors)) != null)  {
                    ContentValues values;
                    if (colonne > 4) {
                        values = getContentValuesNokia8Colonne(smsRow);
                    } else {
                        values = getContentValuesNokia4Colonne(smsRow);
                    }

                    Log.i("sms", values.toString());
                    Uri rowUri = getContentResolver().insert(uriSms, values);
                    if(rowUri == null) {
                        throw new MyException(getResources().getString(R.string.errore_sms_to_import));
                    } else {
                        counter++;
                        publishProgress(counter);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                exception = e;
            } finally {
                if (listReader != null)
                    listReader.close();
            }

        }

        /**
         * Column 3 is the address, with column 2 as the fallback when it is empty; the date comes
         * from column 5 and the body from column 7. The status in column 1 sets read when it
         * contains READ, type 1 for RECEIVED or deliver, and type 2 for SENT or submit. The
         * upper-cased RICEVUTI and INVIATI checks come last and override, so a status with none of
         * these words has no type.
         */
        private ContentValues getContentValuesNokia8Colonne(List<Object> smsRow) {
            // status;sottotipo;mittente;mittente;mittente;data;;testo messaggio
            ContentValues values;
            values = new ContentValues();
            String sottoTipo = (String) smsRow.get(2);
            String mittente = (String) smsRow.get(3);
            if (mittente != null)
                values.put("address", mittente);
            else
                values.put("address", sottoTipo);

            values.put("body", (String) smsRow.get(7));
            long dataSms = ((Date) smsRow.get(5)).getTime();
            values.put("date", dataSms);

            String status = (String) smsRow.get(1);
            if (status.contains("READ")) {
                values.put("read", 1);
            }

            if (status.contains("RECEIVED") || status.contains("deliver")) {
                values.put("type", 1);
            }
            if (status.contains("SENT") || status.contains("submit")) {
                values.put("type", 2);
            }

            if (status.toUpperCase().contains("RICEVUTI"))
                values.put("type", 1);
            if (status.toUpperCase().contains("INVIATI"))
                values.put("type", 2);
            return values;

        }

        /**
         * Applies the same status rules as the eight-column mapping, reading the status from
         * column 0; column 1 is the date, 2 the address and 3 the body.
         */
        private ContentValues getContentValuesNokia4Colonne(List<Object> smsRow) {
            ContentValues values;
            values = new ContentValues();
            String status = (String) smsRow.get(0);
            if (status.contains("READ")) {
                values.put("read", 1);
            }

            if (status.contains("RECEIVED") || status.contains("deliver")) {
                values.put("type", 1);
            }
            if (status.contains("SENT") || status.contains("submit")) {
                values.put("type", 2);
            }

            if (status.toUpperCase().contains("RICEVUTI"))
                values.put("type", 1);
            if (status.toUpperCase().contains("INVIATI"))
                values.put("type", 2);

            values.put("address", (String) smsRow.get(2));
            values.put("date", ((Date) smsRow.get(1)).getTime());
            values.put("body", (String) smsRow.get(3));
            return values;

        }

        /**
         * Counts the cells in the first line, trying semicolons first and falling back to commas
         * when the semicolon split gives two parts or fewer. Example: a;b;c;d;e;f;g;h gives 8,
         * while a,b,c,d gives 1 on semicolons and then 4 on commas. Trailing empty cells are not
         * counted, because String.split drops them.
         */
        private int estraiTipoProcessorsNokia() throws IOException {
            InputStream inputStream = getContentResolver().openInputStream(uriCsv);
            BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
            String intestazione = br.readLine();
            br.close();
            inputStream.close();
            String[] colonne = intestazione.split(";");

            if (colonne.length > 2)
                return colonne.length;
            else {
                colonne = intestazione.split(",");
                return colonne.length;
            }

        }

        /**
         * Returns the first line's text before its first semicolon, or the whole line when it has
         * none; it opens and closes its own stream on uriCsv.
         */
        private String estraiProcessorsNbuExporer() throws IOException {
            InputStream inputStream = getContentResolver().openInputStream(uriCsv);
            BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
            String intestazione = br.readLine();
            br.close();
            inputStream.close();
            String[] colonne = intestazione.split(";");
            return colonne[0];
        }

        /**
         * Lets CsvParser turn the file into one map per record, keyed by column name, and inserts
         * each map as an SMS row with its columns copied as given. Records are inserted in list
         * order; the first insert the provider refuses throws MyException and leaves earlier rows
         * in place. Nothing is caught here, so errors reach the catch in doInBackground.
         */
        private void parseAndroid() throws IOException, MyException {
            CsvParser parser = new CsvParser();
            InputStream inputStream = getContentResolver().openInputStream(uriCsv);
            parser.parseSuper(new BufferedReader(new InputStreamReader(inputStream)));
            List<Map<String, String>> elencoRecord = parser.getElencoRecord();
            totaleSms = elencoRecord.size();

            if (totaleSms == 0)
                throw new MyException(getResources().getString(R.string.errore_sms_to_import));

            for (Map<String, String> record : elencoRecord) {
                ContentValues values = new ContentValues();
                for (String colonna : record.keySet()) {
                    String valore = record.get(colonna);
                    // colonne che non vanno reimportate
                    if (colonna == null || colonna.compareToIgnoreCase("_id") == 0
                            || colonna.compareToIgnoreCase("thread_id") == 0
                            || colonna.compareTo("sim_id") == 0 || colonna.compareTo("m_size") == 0)
                        continue;

                    if (colonna.compareToIgnoreCase("person") == 0) {
                        // person viene importato solo se numerico
                        try {
                            // Example: a person of 42 is kept as given, while abc fails
                            // Long.parseLong and the column is stored as null.
                            Long.parseLong(valore);
                            values.put(colonna, valore);
                        } catch (Exception e) {
                            values.putNull(colonna);
                        }
                        continue;
                    }
                    values.put(colonna, valore);
                }

                Uri rowUri = getContentResolver().insert(uriSms, values);
                if(rowUri == null) {
                    throw new MyException(getResources().getString(R.string.errore_sms_to_import));
                } else {
                    counter++;
                    publishProgress(counter);
                }
            }
        }
    }

    /**
     * Four processors matching the rows rebuilt by parseDrPhone: a required number, an MM-dd-yyyy
     * date, a required type and an optional body. The pattern has no time fields, so the time of
     * day is not read.
     */
    public CellProcessor[] getProcessorsDrPhone() {
        final CellProcessor[] processors = new CellProcessor[] {
                new NotNull(),
                new ParseDate("MM-dd-yyyy"),
                new NotNull(),
                new Optional(),
        };
        return processors;
    }

    /**
     * Derives the date pattern from the first line's text before its first semicolon through
     * Utils.determineDateFormat, so that line must begin with a date; the other four columns are
     * optional text. It opens its own stream on uriCsv, separate from the ones the parser reads.
     */
    private CellProcessor[] getProcessorsNbuExplorer() throws IOException {
        InputStream inputStream = getContentResolver().openInputStream(uriCsv);
        BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
        String intestazione = br.readLine();
        br.close();
        inputStream.close();
        String formatoData = Utils.determineDateFormat(intestazione.split(";")[0]);

            final CellProcessor[] processors = new CellProcessor[] {
                new ParseDate(formatoData), // date
                new Optional(), // dati stringa
                new Optional(), // dati stringa
                new Optional(), // dati stringa
                new Optional() // dati stringa
            };
            return processors;
    }

    /**
     * Twenty-one processors: only column 0 is checked, as a yyyy-MM-dd HH:mm:ss date, and the
     * reader accepts a row only when it has exactly 21 columns.
     */
    public CellProcessor[] getProcessorsEasyBackupRestore() {
        final CellProcessor[] processors = new CellProcessor[] {
            new ParseDate("yyyy-MM-dd HH:mm:ss"), // 0 Data
            new Optional(),
            new Optional(),
            new Optional(),
            new Optional(),
            new Optional(),
            new Optional(),
            new Optional(),
            new Optional(),
            new Optional(),
            new Optional(),
            new Optional(),
            new Optional(),
            new Optional(),
            new Optional(),
            new Optional(),
            new Optional(),
            new Optional(),
            new Optional(),
            new Optional(),
            new Optional(),
        };
        return processors;
    }

    /**
     * Four-column layout: a required status, a yyyy-MM-dd HH:mm:ss date, and an optional address
     * and body.
     */
    private static CellProcessor[] getProcessorsNokia4colonne() {
        final CellProcessor[] processors = new CellProcessor[] {
            new NotNull(), // status
            new ParseDate("yyyy-MM-dd HH:mm:ss"), // data
            new Optional(), // mittente
            new Optional() // testo messaggio
        };
        return processors;
    }

    /**
     * Eight-column layout: status and subtype are required, and column 5 must be a yyyy.MM.dd
     * HH:mm date with no seconds.
     */
    private static CellProcessor[] getProcessorsNokia8colonne() {
        final CellProcessor[] processors = new CellProcessor[] {
            new NotNull(), // status,
            new NotNull(), // sottotipo
            new Optional(), // mittente
            new Optional(), // mittente
            new Optional(), // mittente
            new ParseDate("yyyy.MM.dd HH:mm"), // data
            new Optional(), // dati stringa
            new Optional(), // testo messaggio
        };
        return processors;
    }

    /**
     * Five columns, none optional: direction, two dd/MM/yyyy HH:mm:ss timestamps, number and text,
     * so an empty cell fails the row.
     */
    private static CellProcessor[] getProcessorsMagicBarry() {
        final CellProcessor[] processors = new CellProcessor[] {
            new NotNull(), // sms;Sent
            new ParseDate("dd/MM/yyyy HH:mm:ss"), // dataOre
            new ParseDate("dd/MM/yyyy HH:mm:ss"), // dataMinuti
            new NotNull(), // Number Mobile
            new NotNull(), // text
        };
        return processors;
    }

    /**
     * Thirty-two optional columns validate no content, but a row must have exactly 32 cells, and
     * parseContactMagicBarry also compares line splits against this length to choose the
     * delimiter.
     */
    private CellProcessor[] getProcessorsContactMagicBarry() {
        final CellProcessor[] processors = new CellProcessor[] {
                new Optional(),
                new Optional(),
                new Optional(),
                new Optional(),
                new Optional(),
                new Optional(),
                new Optional(),
                new Optional(),
                new Optional(),
                new Optional(),
                new Optional(),
                new Optional(),
                new Optional(),
                new Optional(),
                new Optional(),
                new Optional(),
                new Optional(),
                new Optional(),
                new Optional(),
                new Optional(),
                new Optional(),
                new Optional(),
                new Optional(),
                new Optional(),
                new Optional(),
                new Optional(),
                new Optional(),
                new Optional(),
                new Optional(),
                new Optional(),
                new Optional(),
                new Optional()
            };
            return processors;
    }

    /**
     * Date, required type and number, then optional text, in the column order read by
     * parseBlackBarryExtractor.
     */
    private CellProcessor[] getProcessorsBackBarryExtractor() {
        final CellProcessor[] processors = new CellProcessor[] {
            new ParseDate("yyyy-MM-dd HH:mm:ss"), // data
            new NotNull(), // tipo
            new NotNull(), // numero
            new Optional() // testo messaggio
        };
        return processors;
    }

    /**
     * Handles two requests. Code 1 returns from the default-SMS change and opens the messaging app
     * whatever the result code, using the messaging category above KitKat and the older SMS MIME
     * type otherwise. READ_REQUEST_CODE with RESULT_OK stores the picked URI and shows the
     * confirmation dialog; a cancelled picker leaves uriCsv unchanged. Any exception is logged and
     * not rethrown.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent resultData) {
        try {
            if (requestCode == 1) {
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                    // apre l'app dei sms
                    Intent reSetDefaultSmsApp = new Intent(Intent.ACTION_MAIN);
                    reSetDefaultSmsApp.addCategory(Intent.CATEGORY_APP_MESSAGING);
                    startActivity(reSetDefaultSmsApp);
                } else {
                    // apre l'app dei sms - vecchio metodo
                    Intent reSetDefaultSmsApp = new Intent(Intent.ACTION_MAIN);
                    reSetDefaultSmsApp.addCategory(Intent.CATEGORY_DEFAULT);
                    reSetDefaultSmsApp.setType("vnd.android-dir/mms-sms");
                    startActivity(reSetDefaultSmsApp);
                }
            }

            if (requestCode == READ_REQUEST_CODE && resultCode == RESULT_OK) {
                    // l'URI del documento scelto dall'utente e' nell'intent di ritorno
                    uriCsv = resultData.getData();
                    // The confirmation dialog is built once and reused for later picks in this
                    // activity; its Yes button starts a new task each time.
                    if (alert == null) {
                        AlertDialog.Builder builder = creaBuilder(context);
                        alert = builder.create();
                    }
                    alert.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("sms",e.getMessage());
        }
    }

    /**
     * Chooses the delimiter from the first line only. It returns the semicolon preference when
     * that line starts with sms;, Received; or Sent;, or contains ";" or Date/time;, and the
     * standard comma preference otherwise. Example: "a";"b" gives semicolons, while a,b gives
     * commas. It opens and closes its own stream, so callers open another to read the rows.
     */
    private CsvPreference estraiCsvPreference() throws FileNotFoundException, IOException {
        CsvPreference preference = CsvPreference.STANDARD_PREFERENCE;
        InputStream inputStream = getContentResolver().openInputStream(uriCsv);
        BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
        String intestazione = br.readLine();
        br.close();
        inputStream.close();

        if (intestazione.startsWith("sms;"))
            preference = CsvPreference.EXCEL_NORTH_EUROPE_PREFERENCE;
        else if (intestazione.startsWith("Received;"))
                preference = CsvPreference.EXCEL_NORTH_EUROPE_PREFERENCE;
        else if (intestazione.startsWith("Sent;"))
                preference = CsvPreference.EXCEL_NORTH_EUROPE_PREFERENCE;
        else if (intestazione.contains("\";\""))
            preference = CsvPreference.EXCEL_NORTH_EUROPE_PREFERENCE;
        else if (intestazione.contains("Date/time;"))
            preference = CsvPreference.EXCEL_NORTH_EUROPE_PREFERENCE;

        return preference;
    }

    /**
     * Ignores its arguments and shows the confirmation dialog again, so it relies on
     * onActivityResult having built that dialog after a file was picked.
     */
    public void handleSuperCsvException(SuperCsvException e, SuperActivity activity, int returnCode) {
        alert.show();
    }

}
