/*
 * Loads one offline ebook package: each encrypted XML file in the package directory is decrypted
 * into the open directory, parsed with SAX into a shared EROfflineMetadata, and then the plain
 * copy is removed. The constructor parses the media file first, because the index parser only adds
 * details to chapters that the media parser created; it then parses purchase and metadata. The
 * public cmd methods turn that metadata, the chapter HTML and the stored reading marks into JSON
 * strings, and cmdChapter decrypts a chapter and its media on demand. Every decryption goes
 * through one AES/CBC routine whose key and IV are built from a string resource and the mChar
 * cursor, which decryptFile, getChar and reset all share.
 */
package dk.ralmelin.data.OfflineMode.Model;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.Log;

import dk.ralmelin.R;
import dk.ralmelin.data.OfflineMode.EROfflineStorage;
import dk.ralmelin.data.OfflineMode.ERReadingStateManager;
import dk.ralmelin.helper.DateHelper;
import dk.melnetix.lib.utils.Base64;
import dk.melnetix.lib.utils.FileManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class EROfflineEbookPackage {
    /**
     * Class.toString() is used, so the tag is "class " followed by the fully qualified name, not
     * just the simple name.
     */
    private static final String TAG = EROfflineEbookPackage.class.toString();
    private final Context mContext;
    /**
     * Book ID given at construction; it forms the media and index file names, e.g. an ID "42"
     * gives "media-42.xml.spkgi" and "index-42.xml.spkgi".
     */
    private String mPhID;
    /**
     * Filled step by step by the four parsers during construction; every cmd method reads from it
     * afterwards.
     */
    private EROfflineMetadata mMetadata;
    /**
     * One parser instance is reused for all four files; the parse calls run one after another,
     * never at the same time.
     */
    private SAXParser mSaxParser;
    /**
     * decryptFile reads characters at fixed offsets from this resource text, so any edit to the
     * resource changes the derived key and IV, and existing packages then fail to decrypt.
     */
    private String mLorem;
    /**
     * Passed both to Cipher.getInstance and as the algorithm name of the SecretKeySpec.
     */
    private String ALGORITHM = "AES/CBC/PKCS7Padding";
    /**
     * Position in the getChar table; decryptFile moves it through increments, direct assignments
     * and reset, and sets it back to 0 after building the key so that the next call starts from
     * the same position.
     */
    private int mChar = 0;

    /**
     * Reached through initWithBookId, which already rejects packages that are not available; here
     * the same check only logs and parsing still goes ahead.
     */
    private EROfflineEbookPackage(String bookID, String CVO, Context context) {

        if (!EROfflineStorage.getInstance(context).isEBookPackageAvailableOffline(CVO)) {
            Log.e(TAG, "Package not downloaded!");
        }

        this.mPhID = bookID;
        this.mContext = context;

        mMetadata = new EROfflineMetadata();
        // Get Lorem Text
        mLorem = context.getString(R.string.lorem_ipsum_long);

        // A parse or I/O failure is only logged, so the object is still created with whatever
        // metadata was set before the failure.
        try {
            mSaxParser = SAXParserFactory.newInstance().newSAXParser();

            // Parse XMLs
            parseMediaXML(getPackageDir(CVO), EROfflineStorage.getInstance(mContext).getOpenAbsolutePath());
            parseIndexXML(getPackageDir(CVO), EROfflineStorage.getInstance(mContext).getOpenAbsolutePath());
            parsePurchaseXML(getPackageDir(CVO), EROfflineStorage.getInstance(mContext).getOpenAbsolutePath());
            parseMetaDataXML(getPackageDir(CVO), EROfflineStorage.getInstance(mContext).getOpenAbsolutePath());

        } catch (ParserConfigurationException | SAXException | IOException e) {
            Log.e(TAG, "Failed parsing XML: " + e.getMessage());
        }
    }

    /**
     * Factory entry point; it returns null when storage reports the package is not available
     * offline, so callers must check for null before use.
     */
    public static EROfflineEbookPackage initWithBookId(String bookID, String CVO, Context context) {
        if (!EROfflineStorage.getInstance(context).isEBookPackageAvailableOffline(CVO)) {
            Log.e(TAG, "Package not available offline!");
            return null;
        }

        return new EROfflineEbookPackage(bookID, CVO, context);
    }

    private String getPackageDir(String CVO) {
        // The storage root path followed by the CVO and a trailing slash; file names are appended
        // directly, e.g. root + "123/" + "purchase.xml.spkgi".
        return EROfflineStorage.getInstance(mContext).getRalmelinAbsolutePath() + CVO + "/";
    }

    public EROfflineMetadata getMetadata() {
        return this.mMetadata;
    }

    /**
     * Decrypt a encrypted AES file
     *
     * @param inName  input pathname
     * @param outName output pathname
     * @return boolean, false on error
     */
    private boolean decryptFile(String inName, String outName) {
        try {
            // A new Cipher is created on every call, so no cipher state carries over between
            // files.
            Cipher cipher = Cipher.getInstance(ALGORITHM);

            // The key text is assembled in sb from fixed offsets of mLorem, literal characters and
            // getChar calls that depend on mChar at that moment. Statements that only move the
            // cursor, such as a bare getChar(), mChar++ or an assignment, matter as much as the
            // appends, so reordering or removing any line changes the key.
            StringBuilder sb = new StringBuilder();
            sb.append(mLorem.charAt(880));
            sb.append(getChar());
            sb.append(getChar());
            sb.append(mLorem.charAt(880));
            sb.append(mLorem.charAt(131));
            sb.append(getChar());
            getChar();
            sb.append(getChar());
            sb.append('Y');
            sb.append(mLorem.charAt(49));
            sb.append(mLorem.charAt(2));
            sb.append('3');
            mChar++;
            sb.append(getChar());
            sb.append(mLorem.charAt(117));
            sb.append(mLorem.charAt(880));
            mChar = mChar + 11;
            sb.append(getChar());
            sb.append(getChar());
            sb.append(mLorem.charAt(265));
            // Repeats the character already stored at position 1 of the key text rather than
            // reading a new one.
            sb.append(sb.charAt(1)).append('z');
            mChar = 4;
            sb.append(mLorem.charAt(468));
            mChar = 8;
            sb.append('a').append(mLorem.charAt(663)).append(getChar()).append(getChar()).append(getChar()).append(mLorem.charAt(265)).append(mLorem.charAt(78)).append(mLorem.charAt(0));
            sb.append(getChar()).append('/').append(mLorem.charAt(12)).append(getChar()).append(mLorem.charAt(223));
            sb.append('Y').append(mLorem.charAt(16)).append(mLorem.charAt(20)).append(mLorem.charAt(165));
            getChar();
            sb.append(getChar()).append(getChar()).append('+').append(mLorem.charAt(7)).append('E').append(mLorem.charAt(663));
            // reset sets the cursor to 22, so the next getChar reads table entry 22 and leaves
            // mChar at 23.
            reset();
            sb.append(getChar());
            mChar = 23;

            // The IV text is built from the 24 characters a to x, mixing mLorem offsets and
            // getChar calls. They are concatenated strictly in alphabetical order below, whatever
            // order they were read in.
            char a = mLorem.charAt(22);
            char b = getChar();
            char c = mLorem.charAt(355);
            char d = getChar();
            char e = getChar();
            char f = getChar();
            char g = getChar();
            char h = mLorem.charAt(28);
            char i = getChar();
            char j = getChar();
            char k = mLorem.charAt(538);
            char l = getChar();
            char m = mLorem.charAt(25);
            char n = getChar();
            char o = getChar();
            char p = mLorem.charAt(41);
            char q = getChar();
            char r = getChar();
            char s = getChar();
            char t = getChar();
            char u = getChar();
            char v = mLorem.charAt(443);
            // Each reset puts the cursor back to 22, so w and x both read the same table entry.
            reset();
            char w = getChar();
            reset();
            char x = getChar();

            // Base64 flag 0 selects the default decoding; the IV and key strings are decoded to
            // raw bytes before use.
            IvParameterSpec keySpec_IV = new IvParameterSpec(Base64.decode("" + a + b + c + d + e + f + g + h + i + j + k + l + m + n + o + p + q + r + s + t + u + v + w + x, 0));
            SecretKeySpec keySpec = new SecretKeySpec(Base64.decode(sb.toString(), 0), ALGORITHM);
            // Returns the cursor to its starting value so that the next decryptFile call derives
            // the same key and IV.
            mChar = 0;

            // A key or IV of the wrong length fails here with InvalidKeyException or
            // InvalidAlgorithmParameterException, which the catch below turns into false.
            cipher.init(Cipher.DECRYPT_MODE, keySpec, keySpec_IV);

            File inFile = new File(inName);
            File outFile = new File(outName);
            FileManager.fileChecker(outName);
            // The file is copied in 1024-byte blocks; CipherInputStream decrypts as it is read and
            // handles the final padded block when the input ends.
            byte[] inBuf = new byte[1024];
            int inRead;

            CipherInputStream is = new CipherInputStream(new FileInputStream(inFile), cipher);
            FileOutputStream fos = new FileOutputStream(outFile);
            while ((inRead = is.read(inBuf, 0, 1024)) != -1) {
                fos.write(inBuf, 0, inRead);
            }
            // Output is flushed and closed before returning true, so readers of outName see the
            // complete plain file.
            fos.flush();
            fos.close();
            is.close();
            return true;
        } catch (NoSuchAlgorithmException | IOException | InvalidAlgorithmParameterException | InvalidKeyException | NoSuchPaddingException e) {
            // Any crypto or I/O error is logged and reported as false; decryptChapter uses that
            // result to drop the chapter path.
            Log.e(TAG, e.toString() + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * Returns the table entry for the current mChar and then advances it by one. Positions that
     * have no case, such as 1, 3, 7 and everything from 38 up, fall to the default entry, so
     * calling it there still moves the cursor.
     */
    private char getChar() {
        char result;
        switch (mChar++) {
            case 0:
                result = 'T';
                break;
            case 2:
                result = 'Q';
                break;
            case 4:
                result = 'z';
                break;
            case 5:
                result = 'Y';
                break;
            case 6:
                result = 'J';
                break;
            case 8:
                result = 'V';
                break;
            case 9:
                result = 'w';
                break;
            case 10:
                result = '2';
                break;
            case 14:
                result = 'Q';
                break;
            case 15:
                result = 'G';
                break;
            case 16:
                result = '+';
                break;
            case 17:
                result = 'E';
                break;
            case 18:
                result = 'A';
                break;
            case 19:
                result = 'B';
                break;
            case 22:
                result = '=';
                break;
            case 23:
                result = 'x';
                break;
            case 24:
                result = 'w';
                break;
            case 25:
                result = 'R';
                break;
            case 26:
                result = '4';
                break;
            case 27:
                result = 'R';
                break;
            case 28:
                result = 'R';
                break;
            case 29:
                result = '9';
                break;
            case 30:
                result = 'K';
                break;
            case 31:
                result = '9';
                break;
            case 32:
                result = 'j';
                break;
            case 33:
                result = '8';
                break;
            case 34:
                result = 'E';
                break;
            case 35:
                result = 'J';
                break;
            case 36:
                result = 'J';
                break;
            case 37:
                result = '4';
                break;
            default:
                result = 'j';
                break;
        }
        return result;
    }

    private void reset() {
        // Sets the cursor to a fixed position, which lets decryptFile read the same table entries
        // again without counting back.
        mChar = 22;
    }

    /**
     * Checks that a file path resolves to a location inside the given directory.
     *
     * @param dirPath  the directory the file must stay inside
     * @param filePath the file path to check
     * @return true if the file lies inside the directory
     */
    private static boolean isInsideDir(String dirPath, String filePath) {
        try {
            // Canonical paths resolve ".." segments and symbolic links, so "open/../x" is compared
            // as its real location.
            String base = new File(dirPath).getCanonicalPath();
            String target = new File(filePath).getCanonicalPath();
            // The trailing separator stops a sibling with a shared prefix from matching, e.g. base
            // "/a/open" does not accept "/a/open2/f"; the base directory itself also returns
            // false.
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            Log.e(TAG, "Could not resolve path: " + e.getMessage());
            // An unresolvable path counts as outside, so callers skip that file.
            return false;
        }
    }

    /**
     * Decrypt chapter and media for the eBook.
     *
     * @param ChapterIndex
     * @param CVO
     * @return chapter path, or null if the chapter could not be decrypted
     */
    private String decryptChapter(int ChapterIndex, String CVO) {

        // Remove all decrypted files
        EROfflineStorage.getInstance(mContext).removeDecryptedFiles();
        // Stays null when no chapter map exists or no chapter has this index, and the method then
        // returns null.
        String chapterPath = null;

        // Decrypt chapter
        if (mMetadata.getChapters() != null) {
            // Chapters are keyed by the decimal string of their index, so the int is converted
            // before the lookup.
            EROfflineEbookChapter chapter = mMetadata.getChapters().get(String.valueOf(ChapterIndex));
            if (chapter != null) {
                String openDirPath = EROfflineStorage.getInstance(mContext).getOpenAbsolutePath();
                String packageDir = getPackageDir(CVO);
                // The plain chapter is written straight into the open directory under its file
                // name; the encrypted source is the same name plus ".spkgi" in the package
                // directory.
                chapterPath = openDirPath + chapter.getFileName();
                String encryptedPath = packageDir + chapter.getFileName() + ".spkgi";
                // Both paths must resolve inside their directories; a file name such as
                // "../x.html" makes the method return null without decrypting anything.
                if (!isInsideDir(openDirPath, chapterPath) || !isInsideDir(packageDir, encryptedPath)) {
                    Log.e(TAG, "Chapter file name outside package: " + chapter.getFileName());
                    chapterPath = null;
                } else if (decryptFile(encryptedPath, chapterPath)) {
                    // Media files are decrypted only after the chapter itself was decrypted
                    // successfully.
                    decryptMediaFiles(chapter.getMediaFileNames(), CVO);
                } else {
                    chapterPath = null;
                }
            }
        }
        return chapterPath;
    }

    /**
     * Decrypt the media file in a chapter
     *
     * @param mediaFiles The media files to decrypt
     * @param CVO        the eBook CVO
     */
    private void decryptMediaFiles(List<String> mediaFiles, String CVO) {
        // Media files go into the same open directory as the chapter, so relative links in the
        // chapter HTML keep pointing at them.
        String decryptedMediaDirPath = EROfflineStorage.getInstance(mContext).getOpenAbsolutePath();
        String packageDir = getPackageDir(CVO);
        for (String file : mediaFiles) {
            String encryptedPath = packageDir + file + ".spkgi";
            String decryptedPath = decryptedMediaDirPath + file;
            // A media name that resolves outside either directory is skipped, and the remaining
            // files are still processed.
            if (!isInsideDir(decryptedMediaDirPath, decryptedPath) || !isInsideDir(packageDir, encryptedPath)) {
                Log.e(TAG, "Media file name outside package: " + file);
                continue;
            }
            decryptFile(encryptedPath, decryptedPath);
        }
    }

    private void parseMediaXML(String xmlDirPath, String outputDirPath) throws SAXException, IOException {
        // Encrypted and decrypted names differ only by the ".spkgi" suffix; the plain copy lives
        // in the output directory.
        String xmlFileEncrypted = "media-" + mPhID + ".xml" + ".spkgi";
        String xmlFileDecrypted = "media-" + mPhID + ".xml";
        decryptFile(xmlDirPath + xmlFileEncrypted, outputDirPath + xmlFileDecrypted);

        // The map is built locally and attached to the metadata only after the whole file parsed,
        // so a parse exception leaves the chapters unset.
        final HashMap<String, EROfflineEbookChapter> chapters = new HashMap<String, EROfflineEbookChapter>();
        final DefaultHandler defaultHandler = new DefaultHandler() {

            // A new list is started at every chapter element, so each chapter owns its own list of
            // media names.
            ArrayList<String> mediaFileNames = new ArrayList<String>();
            int indexVal;

            @Override
            public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
                //chapter
                if (qName.equals("chapter")) {
                    mediaFileNames = new ArrayList<String>();
                    // The chapter index comes from the required integer attribute "index".
                    indexVal = Integer.parseInt(attributes.getValue("index"));
                }
                // media files of the chapter
                if (qName.equals("file")) {
                    String fileName = attributes.getValue("name");
                    // Each file element adds its name attribute to the list of the chapter
                    // currently open.
                    mediaFileNames.add(fileName);
                }
            }

            @Override
            public void endElement(String uri, String localName, String qName) throws SAXException {
                if (qName.equals("chapter")) {
                    // A chapter is stored when its end tag is reached; a repeated index replaces
                    // the earlier entry with the same key.
                    chapters.put(String.valueOf(indexVal), new EROfflineEbookChapter(indexVal, mediaFileNames));
                }
            }
        };

        mSaxParser.parse("file://" + outputDirPath + xmlFileDecrypted, defaultHandler);
        mMetadata.setChapters(chapters);
        Log.d(TAG, "Successfully parsed " + chapters.size() + " chapters from: " + xmlFileDecrypted);

        // Remove xml file again when parsed
        EROfflineStorage.getInstance(mContext).removeDecryptedFile(outputDirPath + xmlFileDecrypted);
    }

    private void parseIndexXML(String xmlDirPath, String outputDirPath) throws SAXException, IOException {
        // The index file name is keyed by the same book ID as the media file.
        String xmlFileEncrypted = "index-" + mPhID + ".xml.spkgi";
        String xmlFileDecrypted = "index-" + mPhID + ".xml";
        decryptFile(xmlDirPath + xmlFileEncrypted, outputDirPath + xmlFileDecrypted);

        // Titles and file names are only attached to chapters created by parseMediaXML, so without
        // them there is nothing to fill in.
        if (mMetadata.getChapters() == null || mMetadata.getChapters().size() == 0) {
            Log.e(TAG, "No chapters parsed!");
            return;
        }

        final DefaultHandler defaultHandler = new DefaultHandler() {

            // mCurrentElement tracks the open top-level section (entity, wordcount or metadata),
            // mMetaDataElement the child open inside metadata, and mAttribute the attribute that
            // belongs with the child's text.
            private EROfflineEbookChapter mChapter;
            private String mCurrentElement = "";
            private String mMetaDataElement = "";
            private String mAttribute = "";

            private final static String META_DATA = "metadata";
            private final static String ENTITY = "entity";
            private final static String WORD_COUNT = "wordcount";
            private final static String LANGUAGE = "language";
            private final static String IDENTIFIER = "identifier";
            private final static String META = "meta";
            private final static String ENCRYPTED_DATA = "encrypteddata";
            private final static String PAGE_PROGRESSION_DIRECTION = "pageprogressiondirection";

            private String mPageProgressionDirection = "";

            // Collected across the whole metadata section and written out once, when the section
            // closes.
            private JSONArray mLanguages = new JSONArray();
            private JSONArray mIdentifiers = new JSONArray();
            private JSONArray mMetaArray = new JSONArray();
            private JSONArray mEncryptedData = new JSONArray();

            @Override
            public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {

                switch (qName) {
                    case ENTITY:
                        // An entity looks up an existing chapter by index; this parser creates no
                        // new chapters.
                        int index = Integer.parseInt(attributes.getValue("index"));
                        mChapter = mMetadata.getChapters().get(String.valueOf(index));
                        mChapter.setTitle(attributes.getValue("title"));
                        mChapter.setFirstWordIndex(Integer.parseInt(attributes.getValue("firstwordindex")));
                        mChapter.setMediaOverlay(attributes.getValue("media-overlay"));
                        mChapter.setMediaOverlayType(attributes.getValue("media-overlay-type"));
                        mChapter.setProperties(attributes.getValue("properties"));
                        // Marks the entity as open so that its text content is stored as the
                        // chapter file name.
                        mCurrentElement = qName;
                        break;

                    case WORD_COUNT:
                    // Both open a new section and clear any child left from an earlier one.
                    case META_DATA:
                        mCurrentElement = qName;
                        mMetaDataElement = "";
                        break;

                    case LANGUAGE:
                    case IDENTIFIER:
                    case PAGE_PROGRESSION_DIRECTION:
                        // These children are only tracked while inside a metadata section;
                        // elsewhere they are ignored.
                        if (mCurrentElement.equals(META_DATA)) mMetaDataElement = qName;
                        break;

                    case ENCRYPTED_DATA:
                        if (mCurrentElement.equals(META_DATA)) {
                            // The algorithm attribute is kept until the element's text arrives in
                            // characters().
                            mAttribute = attributes.getValue("algorithm");
                            mMetaDataElement = qName;
                        }
                        break;

                    case META:
                        if (mCurrentElement.equals(META_DATA)) {
                            mAttribute = attributes.getValue("property");
                            mMetaDataElement = qName;
                        }
                        break;
                }
            }

            @Override
            public void characters(char ch[], int start, int length) throws SAXException {

                // Text is routed by the open section and, inside metadata, by the open child
                // element.
                switch (mCurrentElement) {
                    case ENTITY:
                        // Entity text is the chapter's file name, which decryptChapter later uses
                        // to find the encrypted and plain files.
                        mChapter.setFileName(new String(ch, start, length));
                        break;

                    case WORD_COUNT:
                        // Wordcount text is parsed as a whole number for the book's total.
                        mMetadata.setWordCount(Integer.parseInt(new String(ch, start, length)));
                        break;

                    case META_DATA:
                        switch (mMetaDataElement) {
                            case LANGUAGE:
                                mLanguages.put(new String(ch, start, length));
                                break;

                            case IDENTIFIER:
                                mIdentifiers.put(new String(ch, start, length));
                                break;

                            case META:
                                // Each meta child becomes an object such as {"Property":
                                // attribute, "Value": text}.
                                try {
                                    JSONObject obj = new JSONObject();
                                    obj.put("Property", mAttribute);
                                    obj.put("Value", new String(ch, start, length));
                                    mMetaArray.put(obj);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                break;

                            case ENCRYPTED_DATA:
                                try {
                                    // Each encrypteddata child becomes {"Algorithm": attribute,
                                    // "Value": text}.
                                    JSONObject obj = new JSONObject();
                                    obj.put("Algorithm", mAttribute);
                                    obj.put("Value", new String(ch, start, length));
                                    mEncryptedData.put(obj);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                break;

                            case PAGE_PROGRESSION_DIRECTION:
                                mPageProgressionDirection = new String(ch, start, length);
                                break;
                        }
                        break;
                }
            }

            @Override
            public void endElement(String uri, String localName, String qName) throws SAXException {
                // The section is cleared only when its own tag closes, so closing a child such as
                // language leaves metadata open.
                if (mCurrentElement.equals(qName)) {
                    mCurrentElement = "";
                }

                switch (qName) {
                    case META_DATA:
                        // Only non-empty parts are written, e.g. a single language gives
                        // {"Languages":["en"]}; if all parts are empty, "{}" is stored.
                        JSONObject obj = new JSONObject();
                        try {
                            if (mLanguages.length() > 0) obj.put("Languages", mLanguages);
                            if (mIdentifiers.length() > 0) obj.put("Identifiers", mIdentifiers);
                            if (mMetaArray.length() > 0) obj.put("Meta", mMetaArray);
                            if (mEncryptedData.length() > 0) obj.put("EncryptedData", mEncryptedData);
                            if (mPageProgressionDirection.length() > 0)
                                obj.put("PageProgressionDirection", mPageProgressionDirection);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        mMetadata.setMetaDataObject(obj.toString());
                        break;

                    case LANGUAGE:
                    case IDENTIFIER:
                    case META:
                    case ENCRYPTED_DATA:
                    case PAGE_PROGRESSION_DIRECTION:
                        // Clearing the child after it closes stops later whitespace inside
                        // metadata from being added as a value.
                        if (mCurrentElement.equals(META_DATA)) {
                            mMetaDataElement = "";
                        }
                        break;
                }

            }
        };

        mSaxParser.parse("file://" + outputDirPath + xmlFileDecrypted, defaultHandler);
        // Remove xml file again when parsed
        EROfflineStorage.getInstance(mContext).removeDecryptedFile(outputDirPath + xmlFileDecrypted);
    }

    private void parsePurchaseXML(String xmlDirPath, String outputDirPath) throws SAXException, IOException {
        // The purchase file has a fixed name that does not depend on the book ID.
        String xmlFileEncrypted = "purchase.xml" + ".spkgi";
        String xmlFileDecrypted = "purchase.xml";
        decryptFile(xmlDirPath + xmlFileEncrypted, outputDirPath + xmlFileDecrypted);

        final DefaultHandler defaultHandler = new DefaultHandler() {
            @Override
            public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
                if (qName.equals("purchase")) {
                    // The CVO stored here is the key cmdMarking uses to look up bookmarks and the
                    // reading state.
                    mMetadata.setCvo(attributes.getValue("cvo"));
                    try {
                        // Dates are parsed in order, so a bad "date" value leaves the expiry unset
                        // as well, while the CVO is already stored.
                        Date date = DateHelper.parseDate(attributes.getValue("date"));
                        mMetadata.setDate(date);
                        Date expires = DateHelper.parseDate(attributes.getValue("expire"));
                        mMetadata.setExpires(expires);
                    } catch (ParseException e) {
                        Log.e(TAG, "Could not parse date: " + e.getMessage());
                    }
                }
            }
        };

        mSaxParser.parse("file://" + outputDirPath + xmlFileDecrypted, defaultHandler);

        // Remove the xml file again when it has been parsed
        EROfflineStorage.getInstance(mContext).removeDecryptedFile(outputDirPath + xmlFileDecrypted);
    }

    private void parseMetaDataXML(String xmlDirPath, String outputDirPath) throws IOException, SAXException {

        // The metadata file also has a fixed name, decrypted into the output directory next to the
        // others.
        decryptFile(xmlDirPath + "metadata.xml.spkgi", outputDirPath + "metadata.xml");

        final DefaultHandler defaultHandler = new DefaultHandler() {
            // True only between the start and end tags of thumbnailfilename, so only that
            // element's text is taken as the file name.
            boolean bThumbnail = false;
            @Override
            public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {

                // Authors, title and ISBN come from attributes of the metadata element, not from
                // child text.
                if (qName.equals("metadata")) {
                    mMetadata.setAuthors(attributes.getValue("authors"));
                    mMetadata.setTitle(attributes.getValue("title"));
                    mMetadata.setIsbn(attributes.getValue("isbn"));
                }

                if (qName.equals("thumbnailfilename")) {
                	bThumbnail = true;
                }
            }

            @Override
            public void endElement(String uri, String localName, String qName) throws SAXException {
            	if (qName.equals("thumbnailfilename")) {
            		bThumbnail = false;
            	}
            }
            
            @Override
            public void characters(char[] ch, int start, int length) throws SAXException {
            	// Fetch the file name of the thumbnail
            	if (bThumbnail) {
            		mMetadata.setThumbnailFileName(new String(ch, start, length));
            	}
            }
        };

        mSaxParser.parse("file://" + outputDirPath + "metadata.xml", defaultHandler);

        // Remove the xml file again when it has been parsed
        EROfflineStorage.getInstance(mContext).removeDecryptedFile(outputDirPath + "metadata.xml");
    }

    /**
     * Generates a JSON string with the wordcount data of a book
     *
     * @return Book word count JSON
     */
    @Nullable
    public String cmdWordCount() {
        // Produces {"ChapterSizes":[{"Key":index,"Value":firstWordIndex},...],"TotalWordCount":n};
        // entries follow HashMap iteration order, not chapter order.
        try {
            JSONObject outputObject = new JSONObject();
            JSONArray wordCountArray = new JSONArray();

            HashMap<String, EROfflineEbookChapter> chapters = mMetadata.getChapters();
            // Returns null when no chapters were parsed.
            if(chapters == null) {
                return null;
            }
            for (EROfflineEbookChapter chapter : chapters.values()) {
                JSONObject chapterJSON = new JSONObject();
                chapterJSON.put("Key", chapter.getIndex());
                chapterJSON.put("Value", chapter.getFirstWordIndex());
                wordCountArray.put(chapterJSON);
            }
            outputObject.put("ChapterSizes", wordCountArray);
            outputObject.put("TotalWordCount", mMetadata.getWordCount());
            return outputObject.toString();
        } catch (JSONException e) {
            Log.e(TAG, "Could not create JSON object " + e.getMessage());
        }
        return null;
    }

    /**
     * Gets the chapter content
     *
     * @param strChapterIndex
     * @param CVO             The book CVO
     * @return HTML source of chapter
     */
    public String cmdChapter(String strChapterIndex, String CVO) {
        String chapterPath = null;
        // The index arrives as text; a non-numeric value throws NumberFormatException from
        // parseInt.
        int chapterIndex = Integer.parseInt(strChapterIndex);

        if (mMetadata.getChapters() == null) {
            return null;
        }
        // Check for chapterIndex bounds
        if (chapterIndex > mMetadata.getChapters().size()) {
            Log.d(TAG, "ChapterIndex: " + chapterIndex + " out of bounds. Chapters.size(): " + mMetadata.getChapters().size());
            return null;
        }

        // Decrypt chapter and media files
        chapterPath = decryptChapter(chapterIndex, CVO);

        // Create JSON object with the chapter index and source (chapter HTML source)
        JSONObject outputObject = new JSONObject();
        // Produces {"Index":n,"Source":chapter HTML,"TotalIndexCount":chapter count}.
        try {
            outputObject.put("Index", chapterIndex);
            outputObject.put("Source", FileManager.readFileAsString(chapterPath));
            outputObject.put("TotalIndexCount", mMetadata.getChapters().size());
            return outputObject.toString();
        } catch (JSONException e) {
            Log.e(TAG, "Could not create JSON object: " + e.getMessage());
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Could not open chapter file for reading: " + e.getMessage());
        } catch (IOException e) {
            Log.e(TAG, "Could not read from file: " + e.getMessage());
        }
        // Any JSON or file error is logged and the caller gets null.
        return null;
    }

    /**
     * Gets all the chapter data as a string
     *
     * @return JSON string
     */
    public String cmdIndexes() {
        try {
            JSONArray contentIndexArray = new JSONArray();

            // Returns null when no chapters were parsed.
            if (mMetadata.getChapters() == null) {
                return null;
            }
            // Create JSON object for all Chapter
            List<EROfflineEbookChapter> chapters = new ArrayList<>(mMetadata.getChapters().values());
            // Sorted using the chapter type's natural ordering, unlike cmdWordCount, which keeps
            // map order.
            Collections.sort(chapters);
            for (EROfflineEbookChapter chapter : chapters) {
                JSONObject chapterJSON = new JSONObject();
                // The Filename key is left out for chapters whose file name is empty.
                if (!chapter.getFileName().isEmpty()) {
                    chapterJSON.put("Filename", chapter.getFileName());
                }
                chapterJSON.put("Index", chapter.getIndex());
                chapterJSON.put("Title", chapter.getTitle());
                chapterJSON.put("MediaOverlay", chapter.getMediaOverlay());
                chapterJSON.put("MediaOverlayType", chapter.getMediaOverlayType());
                chapterJSON.put("Properties", chapter.getProperties());
                contentIndexArray.put(chapterJSON);
            }

            // Produces an array with one object per chapter, holding Index, Title, MediaOverlay,
            // MediaOverlayType, Properties and, when present, Filename.
            return contentIndexArray.toString();
        } catch (JSONException e) {
            Log.e(TAG, "Could not create JSON object " + e.getMessage());
        }
        return null;
    }

    /**
     * Generates a JSON string with user created bookmarks and the current reading state
     *
     * @return JSON array of markings
     */
    public String cmdMarking() {
        // Bookmarks are looked up by the CVO read from purchase.xml; when there is no list, the
        // method returns "[]" and the reading state is not added either.
        ArrayList<HashMap<String, String>> bookmarksForCVO = ERReadingStateManager.getInstance(mContext).getBookmarksForCVO(mMetadata.getCvo());
        if (bookmarksForCVO != null) {
            try {
                JSONArray markerArray = new JSONArray();
                for (HashMap<String, String> bookmark : bookmarksForCVO) {
                	// Bookmarks without a persistancestate entry are kept; only those marked
                	// "deleted" are left out.
                	if (bookmark.get("persistancestate") == null || !bookmark.get("persistancestate").equals("deleted")) {
	                    JSONObject bookmarkObject = new JSONObject();
	                    // Position fields are stored as strings in the bookmark map and converted
	                    // to integers for the JSON output.
	                    bookmarkObject.put("ContentIndex", Integer.parseInt(bookmark.get("tocindex")));
	                    bookmarkObject.put("Definition", "Bookmark");
	                    bookmarkObject.put("MarkingId", bookmark.get("id"));
	                    bookmarkObject.put("Message", bookmark.get("message"));
	                    bookmarkObject.put("ElementIndex", Integer.parseInt(bookmark.get("elementindex")));
	                    bookmarkObject.put("NodeIndex", Integer.parseInt(bookmark.get("nodeindex")));
	                    bookmarkObject.put("StartCharIndex", Integer.parseInt(bookmark.get("characterindex")));
	                    markerArray.put(bookmarkObject);
                	}
                }

                // Add the current reading state
                HashMap<String, String> readingState = ERReadingStateManager.getInstance(mContext).getReadingStateForCVO(mMetadata.getCvo());
                // The current reading state is appended after all bookmarks, marked
                // "ReadingStateMark" with an empty MarkingId and no Message.
                if (readingState != null) {
                    JSONObject currentStateObject = new JSONObject();
                    currentStateObject.put("ContentIndex", Integer.parseInt(readingState.get("tocindex")));
                    currentStateObject.put("Definition", "ReadingStateMark");
                    currentStateObject.put("MarkingId", "");
                    currentStateObject.put("ElementIndex", Integer.parseInt(readingState.get("elementindex")));
                    currentStateObject.put("NodeIndex", Integer.parseInt(readingState.get("nodeindex")));
                    currentStateObject.put("StartCharIndex", Integer.parseInt(readingState.get("characterindex")));
                    markerArray.put(currentStateObject);
                }
                return markerArray.toString();
            } catch (JSONException e) {
                Log.e(TAG, "Could not create JSON object" + e.getMessage());
                // On a JSON error the caller receives an empty array instead of null, the same
                // result as when there are no bookmarks.
                return "[]";
            }
        }
        // Return empty marking list
        return "[]";
    }
}
