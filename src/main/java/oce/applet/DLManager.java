/*
 * Fetches one file from a server with an HTTP GET and lets the user either open it with the
 * desktop's default program or save it to a folder they choose, then closes the hosting browser
 * window. init reads the page parameters, picks the locale, loads the messages and builds a small
 * panel that shows the file name with Open, optional Save and Cancel buttons. Each button handler
 * sets the shared status field before any request, because getUrlForDownload and getActValue read
 * it to choose the query parameters and the act value sent to the server. Downloads go to a temp
 * folder under a per-user home folder, and the last save folder is kept in an XML properties file
 * there. Failures show a red message in the panel and send a second GET with act=error.
 */
package oce.applet;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.filechooser.FileSystemView;

import netscape.javascript.JSObject;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
* DLManager Java Applet.
*/
public class DLManager extends JApplet {

	/**
	 * serialVersionUID.
	 */
	private static final long serialVersionUID = -468196332647231086L;

	/**
	 * Properties file name..
	 */
	private static final String PROP_FILE_NAME = "DLManager.properties";
	
	/**
	 * Language property value
	 */
	private static final String LANGUAGE_JAPANESE = "Japanese";
	
	/**
	 * Http connection timeout (msec).
	 */
	private static final int HTTP_CONNECTION_TIMEOUT = 5 * 1000;
	
	/**
	 * Http socket timeout (msec).
	 */
	private static final int HTTP_SOCKET_TIMEOUT = 20 * 1000;
	
	/**
	 * prefix.
	 */
	private String prefix = null;
	
	/**
	 * page.
	 */
	private String page = null;
	
	/**
	 * drwgNo.
	 */
	private String drwgNo = null;
	
	/**
	 * drwgSize.
	 */
	private String drwgSize = null;
	
	/**
	 * pdf.
	 */
	private String pdf = null;
	
	/**
	 * original fileName.
	 */
	private String fileNameOrg = null;
	
	/**
	 * fileName.
	 */
	private String fileName = null;
	
	/**
	 * pathName.
	 */
	private String pathName = null;
	
	/**
	 * saveFlag.
	 */
	private String saveFlag = null;

	/**
	 * language.
	 */
	private String language = null;
	
	/**
	 * domain.
	 */
	private String domain = null;

	/**
	 * JSESSIONID.
	 */
	private String sid = null;

	/**
	 * FileSystemView.
	 */
	private FileSystemView fs;

	/**
	 * Java Applet Directory under APPDATA.
	 */
	private File fDLManagerHome = null;
	
	/**
	 * Java Applet Directory of temp file.
	 */
	private File temp = null;
	
	/**
	 * Application Properties.
	 */
	private Properties appletProp = null;
	
	/**
	 * Message resource.
	 */
	private MessageProperties messageProp = null;
	
	/**
	 * JPanel.
	 */
	private JPanel jContentPane = null;
	
	/**
	 * If process error, error message is set.
	 */
	private JTextArea messageArea = null;
	
	/**
	 * Open button.
	 */
	private JButton openButton = null;

	/**
	 * Save button.
	 */
	private JButton saveButton = null;
	
	/**
	 * Cancel button.
	 */
	private JButton cancelButton = null;

	/**
	 * Error mode.
	 */
	static final int STATUS_ERROR = -1;

	/**
	 * Init mode.
	 */
	static final int STATUS_INIT = 0;

	/**
	 * Open mode.
	 */
	static final int STATUS_OPEN = 1;

	/**
	 * Save mode.
	 */
	static final int STATUS_SAVE = 2;

	/**
	 * Cancel mode.
	 */
	static final int STATUS_CANCEL = 3;
	
	/**
	 * Current Status.
	 */
	private int status = STATUS_INIT;
	
	/**
	 * Base URL for both the download request and the error report; getUrlForDownload appends '?'
	 * when it is missing, then the encoded query string.
	 */
	private String downloadUrl = null;
	
	/**
	 * Saved download folder.
	 */
	private File downloadFolder = null;
	
	/**
	 * DLManager Constructor.
	 * 
	 * @throws HeadlessException HeadlessException
	 */
	public DLManager() throws HeadlessException {
		super();
	}
	
	/**
	 * Order matters here: getDlManagerHome must set temp before deleteTmpFiles(null) empties it,
	 * and pdf must be read before getFileName, which looks at it to pick the extension.
	 */
	@Override
	public void init() {
		status = STATUS_INIT;
		
		// FileSystemViewの取得
		fs = FileSystemView.getFileSystemView();
		
		// DLManager用フォルダの取得
		getDlManagerHome();
		
		// 一時フォルダ内の全ファイルの削除
		deleteTmpFiles(null);

		try {
			// The server parameters come first, so that the catch below can report any later
			// failure.
			// domainを取得
			domain		= getParameter("domain");
			// sidを取得
			sid			= getParameter("sid");
			// ダウンロードURLを取得
			downloadUrl	= getParameter("downloadUrl");
			// prefixを取得
			prefix		= getParameter("prefix");
			// pageを取得
			page		= getParameter("page");
			// drwgNoを取得
			drwgNo		= getParameter("drwgNo");
			// drwgSizeを取得
			drwgSize	= getParameter("drwgSize");
			// pdfを取得
			pdf			= getParameter("pdf");
			// 原本ファイル名を取得
			fileNameOrg	= getParameter("fileName");
			// ファイル名を取得
			fileName	= getFileName();
			// PathNameを取得
			pathName	= URLDecoder.decode(getParameter("pathName"), "UTF-8");
			// saveFlagを取得
			saveFlag	= getParameter("saveFlag");
			// languageを取得
			language	= getParameter("language");

			// 保存先フォルダを取得
			downloadFolder = getDownloadFolder();
			
			// Must run before MessageProperties.getInstance, which picks the message file from
			// this applet's locale.
			if (language.equals(LANGUAGE_JAPANESE)) {
				JRootPane.setDefaultLocale(Locale.JAPANESE);
				setLocale(Locale.JAPANESE);
			} else {
				JRootPane.setDefaultLocale(Locale.ENGLISH);
				setLocale(Locale.ENGLISH);
			}
			
			// メッセージの定義
			messageProp = MessageProperties.getInstance(this);
			
			// サイズを設定
			setSize(300, 100);

			// パネル追加
			setContentPane(getJContentPane());
			
		} catch (Exception e) {
			// エラーを設定
			status = STATUS_ERROR;

			// A failure before the panel is set may come before the messages too; the messages
			// of the applet's locale are then shown in an area of their own.
			if (messageProp == null) {
				messageProp = MessageProperties.getInstance(this);
			}
			// The content pane differs from jContentPane only when setContentPane was never
			// reached, so the fallback text area is added only in that case and showErrorMessage
			// below always has a target.
			if (getContentPane() != jContentPane) {
				messageArea = new JTextArea(0, 20);
				messageArea.setLineWrap(true);
				add(messageArea);
			}

			// エラーメッセージ
			showErrorMessage(messageProp.getMessage("message.init.failed"));

			// The report that follows runs with status already STATUS_ERROR, so its URL leaves out
			// the drawing parameters and carries act=error.
			e.printStackTrace();
			
			// エラー通知
			doHttpGetForError();
		}
	}

	@Override
	public void resize(Dimension d) {
		System.out.println("Applet resize1");
		super.resize(d);
	}

	@Override
	public void resize(int width, int height) {
		System.out.println("Applet resize2");
		super.resize(width, height);
	}

	@Override
	public void start() {
		System.out.println("Applet start");
		super.start();
	}
	
	/**
	 * Removes only the *.tmp intermediates that actionSave writes; files kept under their display
	 * name by actionOpen stay in temp until the next init clears the whole folder.
	 */
	@Override
	public void stop() {
		System.out.println("Applet stop");
		
		// Filterの指定
		FilenameFilter filter = new FilenameFilter() {

			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith(".tmp");
			}
		};
		// nofile (*.tmp)の削除
		deleteTmpFiles(filter);

		super.stop();
	}
	
	@Override
	public void destroy() {
		// Saving errors are only printed, so super.destroy runs whether or not the properties file
		// could be written.
		System.out.println("Applet destroy");
		
		try {
			// プロパティの保存
			storeAppProperties();
		} catch (Exception e) {
			e.printStackTrace();
		}

		super.destroy();
	}

	/**
	 * Return JPanel.
	 * 
	 * @return JPanel
	 */
	private JPanel getJContentPane() {
		
		// Built once and cached; the top grid row holds the information icon and messageArea with
		// the file name, the bottom row holds the buttons.
		if (jContentPane == null) {
			
			// 2行1列のグリッドレイアウトを生成
			GridLayout grid = new GridLayout(2, 1);

			// グリッドレイアウトを設定したJPanelを生成
			jContentPane = new JPanel(grid);

			// ラベルを配置するJPanelを生成
			JPanel labelPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 10));
			// ラベルを生成する
			JLabel label = new JLabel();
			// ラベルにアイコンを表示
			label.setIcon(UIManager.getIcon("OptionPane.informationIcon"));
			// ラベルを配置する
			labelPanel.add(label);
			// ファイル名を表示
			messageArea = new JTextArea(fileName, 0, 20);
			// 表示するだけのためフォーカスを不可とする
			messageArea.setFocusable(false);
			// 背景色を不可とする
			messageArea.setOpaque(false);
			// 自動的に折り返しを行う
			messageArea.setLineWrap(true);
			// ファイル名の表示領域を配置する
			labelPanel.add(messageArea);
			
			// ボタンを配置するJPanelを生成
			JPanel buttonPanel = new JPanel();
			// ボタンを配置する
			buttonPanel.add(getOpenButton());
			///saveFlagに「1」を指定された場合のみ保存ボタンの追加
			if (saveFlag.equals("1")) {
				// The Save button appears only when saveFlag is exactly "1"; otherwise
				// getSaveButton is never called and saveButton stays null.
				buttonPanel.add(getSaveButton());
			}
			buttonPanel.add(getCancelButton());
			
			// グリットレイアウトにJPanelを配置する
			jContentPane.add(labelPanel);
			jContentPane.add(buttonPanel);
		}
		return jContentPane;
	}

	/**
	 * 開くボタン.
	 * 
	 * @return JButton
	 */
	private JButton getOpenButton() {
		
		if (openButton == null) {
			
			openButton = new JButton();
			// The label text follows the language parameter, while the mnemonic is O in both
			// languages.
			if (language.equals(LANGUAGE_JAPANESE)) {
				openButton.setText("開く(O)");
			} else {
				openButton.setText("Open");
			}
			openButton.setMnemonic(KeyEvent.VK_O);
			openButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					
					// Open Action
					actionOpen();

					// On success actionOpen leaves status at STATUS_OPEN, so the applet then
					// cancels itself (stop, destroy, window close); a failed or non-200 download
					// leaves STATUS_ERROR and keeps the panel open to show the message.
					if (status != STATUS_ERROR) {
						
						// Cancel Action
						actionCancel();

					}
				}
			});
		}
		return openButton;
	}
	
	/**
	 * 保存ボタン.
	 * 
	 * @return JButton
	 */
	private JButton getSaveButton() {
		
		if (saveButton == null) {
			
			saveButton = new JButton();
			if (language.equals(LANGUAGE_JAPANESE)) {
				saveButton.setText("保存(S)");
			} else {
				saveButton.setText("Save");
			}
			saveButton.setMnemonic(KeyEvent.VK_S);
			saveButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					
					// Save Action
					actionSave();
					
					// actionSave puts status back to STATUS_INIT when the chooser is cancelled or
					// closed, so the panel stays open for another try; only a finished save, still
					// STATUS_SAVE, closes the applet.
					if (status != STATUS_ERROR && status != STATUS_INIT) {
						
						// Cancel Action
						actionCancel();

					}
				}
			});
		}
		return saveButton;
	}
	
	/**
	 * 取消しボタン.
	 * 
	 * @return JButton
	 */
	private JButton getCancelButton() {
		
		if (cancelButton == null) {
			
			cancelButton = new JButton();
			if (language.equals(LANGUAGE_JAPANESE)) {
				cancelButton.setText("取消し(C)");
			} else {
				cancelButton.setText("Cancel");
			}
			cancelButton.setMnemonic(KeyEvent.VK_C);
			cancelButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					
					// Cancel Action
					actionCancel();
				}
			});
		}
		return cancelButton;
	}
	
	/**
	 * 開くボタンをクリックする。
	 */
	private void actionOpen() {
		
		// The file is downloaded straight into temp under its display name; if a file of that name
		// is already there from an earlier open, the response body is not read and that copy is
		// opened instead.
		System.out.println("open!");
		
		// エラーメッセージのリセット
		resetErrorMessage();
		
		// Statusの設定
		status = STATUS_OPEN;

		// HttpClient
		HttpClient http = new DefaultHttpClient();
		// Each click uses its own client, which is shut down on every path.
		HttpResponse res = null;

		File downloadFile= null;
		HttpEntity entity = null;
		// doHttpGet throws only on a transport failure, after it has already set STATUS_ERROR and
		// shown a message, so this catch only reports and releases the client.
		try {
			// Http GET
			res = doHttpGet(http);

		} catch (Exception e) {

			// エラー通知
			doHttpGetForError();
			
			http.getConnectionManager().shutdown();
			return;

		}

		try {

			// A non-200 response comes back with status STATUS_ERROR, so nothing is written or
			// opened, and the finally still shuts the client down.
			if (status != STATUS_ERROR) {
				// ダウンロードするファイル名の設定
				downloadFile = getTempFile(fileName);
				if (!downloadFile.exists()) {
					// response message bodyの取得
					entity = res.getEntity();
					// ファイルの保存
					writeFile(entity.getContent(), downloadFile);
				}
				// Get Desktop object, only where the platform supports it
				Desktop desktop = Desktop.isDesktopSupported() ? Desktop.getDesktop() : null;
				// Without Desktop support or its OPEN action the file is written but not opened
				// and no message is shown; the button handler then still closes the applet.
				if(Desktop.isDesktopSupported() 
						&& desktop.isSupported(Desktop.Action.OPEN)
						){
					// Use Desktop object open method to open file
					desktop.open(downloadFile);
				}
			}

		} catch (Exception e) {
			
			// Statusの設定
			status = STATUS_ERROR;

			// エラーメッセージ
			showErrorMessage(messageProp.getMessage("message.open.failed", e.getLocalizedMessage()));
			
			e.printStackTrace();
			
			// エラー通知
			doHttpGetForError();
			
			return;
		} finally {
			// Draining the entity reads off any unread body before the connection manager is shut
			// down; a failure while draining is only printed.
			if (entity != null) {
				try {
					entity.consumeContent();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			http.getConnectionManager().shutdown();
		}
		
	}

	/**
	 * 保存ボタンをクリックする。
	 */
	private void actionSave() {
		
		// Status becomes STATUS_SAVE before the dialog so the request URL carries act=save; a
		// cancelled or closed dialog sets it back to STATUS_INIT.
		System.out.println("save!");
		
		// エラーメッセージのリセット
		resetErrorMessage();
		
		status = STATUS_SAVE;

		// UIManager.put changes a shared default, so this cancel label also applies to any file
		// chooser created after this call.
		if (language.equals(LANGUAGE_JAPANESE)) {// JFileChooserをカスタマイズ
			UIManager.put("FileChooser.cancelButtonText", "取消し");
		} else {
			UIManager.put("FileChooser.cancelButtonText", "Cancel");
		}
		// JFileChooserダイアログを生成する
		JFileChooser chooser = new JFileChooser() {
			private static final long serialVersionUID = 1L;

			// Asks before overwriting: in a save dialog with an existing file, any answer other
			// than Yes returns here and leaves the dialog open; otherwise super.approveSelection
			// closes it with APPROVE_OPTION.
			@Override
			public void approveSelection() {
				
				File file = getSelectedFile();

				// 保存用ダイアログの場合のみ
				if (file.exists() && (getDialogType() == JFileChooser.SAVE_DIALOG)) {
					String title = null;
					if (language.equals(LANGUAGE_JAPANESE)) {
						title = "名前を付けて保存";
					} else {
						title = "Save As";
					}

					// ファイルが存在する場合、上書き確認メッセージを表示
					String message = messageProp.getMessage("message.save.confirm", file.getName());
					int confirmed = JOptionPane.showConfirmDialog(this, message, title, JOptionPane.YES_NO_OPTION);
					if (confirmed != JOptionPane.YES_OPTION) {
						return;
					}
				}
				
				super.approveSelection();
			}
			
		};

		String title = null;
		if (language.equals(LANGUAGE_JAPANESE)) {
			title = "名前を付けて保存";
		} else {
			title = "Save As";
		}
		chooser.setDialogTitle(title);
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		// 「すべてのファイル」フィルターを無効
		chooser.setAcceptAllFileFilterUsed(false);
		// 保存先を設定する
		chooser.setSelectedFile(new File(downloadFolder + File.separator + fileName));
		
		// The dialog is modal and returns APPROVE_OPTION, CANCEL_OPTION or ERROR_OPTION, each
		// handled below.
		int selected = chooser.showSaveDialog(this);
		System.out.println("Applet dialog.selected " + selected + "!");
		if (selected == JFileChooser.APPROVE_OPTION) {
			
			System.out.println("dialog.save!");

			// HttpClient
			HttpClient http = new DefaultHttpClient();
			HttpResponse res = null;

			HttpEntity entity = null;
			try {
				// Http Get
				res = doHttpGet(http);
			} catch (Exception e) {

				// エラー通知
				doHttpGetForError();
				
				http.getConnectionManager().shutdown();
				return;

			}

			try {
				// The body goes first to a .tmp file in temp (drawing.dwg becomes drawing.tmp) and
				// is copied to the chosen path only after that write completed, so a broken
				// transfer leaves no partial file at the destination; the folder is then
				// remembered for the next dialog.
				if (status != STATUS_ERROR) {
					// ダウンロード先のテンポラリファイル名の設定
					File tmpFile = getTempFile(changeFileName(fileName, ".tmp"));
					// response message bodyの取得
					entity = res.getEntity();
					// ファイルの保存（テンポラリ）
					writeFile(entity.getContent(), tmpFile);

					// ダウンロード先のファイル名の設定
					File saveFile = chooser.getSelectedFile();

					// 保存先フォルダの保持
					downloadFolder = saveFile.getParentFile();
					
					// ファイルの保存（ダウンロード先）
					writeFile(tmpFile, saveFile);
					
					// プロパティのの保存
					storeAppProperties();
				}

			} catch (Exception e) {
				
				// Statusの設定
				status = STATUS_ERROR;

				// エラーメッセージ
				showErrorMessage(messageProp.getMessage("message.save.failed", e.getLocalizedMessage()));
				
				e.printStackTrace();
				
				// エラー通知
				doHttpGetForError();
				
				return;
			} finally {
				if (entity != null) {
					try {
						entity.consumeContent();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				http.getConnectionManager().shutdown();
			}

		} else if (selected == JFileChooser.CANCEL_OPTION) {
			// Both the cancel and the close result return status to STATUS_INIT, which keeps the
			// Save handler from closing the applet.
			status = STATUS_INIT;
			System.out.println("dialog.cancel!");
		} else if (selected == JFileChooser.ERROR_OPTION) {
			status = STATUS_INIT;
			System.out.println("dialog.close!");
		}
	}

	/**
	 * 取消しボタンをクリックする。
	 */
	private void actionCancel() {
		
		// Runs the applet's own stop and destroy before asking the page to close its window, so
		// *.tmp files are removed and the download folder is stored first; a failure is shown and
		// reported and leaves the applet open.
		System.out.println("cancel!");
		
		// エラーメッセージのリセット
		resetErrorMessage();

		// Statusの設定
		status = STATUS_CANCEL;

		// キャンセル時の処理
		try {
			// apletのstop
			stop();
			// appletのdestroy
			destroy();
			// window閉じる
			closeWindow();
		} catch (Exception e) {
			
			// Statusの設定
			status = STATUS_ERROR;

			// エラーメッセージ
			showErrorMessage(messageProp.getMessage("message.cancel.failed"));
			
			e.printStackTrace();
			
			// エラー通知
			doHttpGetForError();
			
			return;
		}
	}
	
	/**
	 * Resolves the home folder once: the .oceDLManager folder under APPDATA when that variable is
	 * set, else under the FileSystemView default directory, and creates it and its temp subfolder
	 * when missing. It also sets temp, which deleteTmpFiles and getTempFile use, and it needs fs
	 * already set.
	 */
	File getDlManagerHome() {
		if (fDLManagerHome == null) {
			String path = System.getenv("APPDATA");
			if (path == null) {
				path = fs.getDefaultDirectory().getPath();
			}
			path += File.separator + ".oceDLManager";
			fDLManagerHome = new File(path);
			if (!fDLManagerHome.exists()) {
				fDLManagerHome.mkdir();
			}
			temp = new File(path + File.separator + "temp");
			if (!temp.exists()) {
				temp.mkdir();
			}
		}
		return fDLManagerHome;
	}

	/**
	 * Display name: the fileName parameter with its last extension replaced by .pdf when pdf is
	 * noprintPdf or printablePdf, so A-100.dwg becomes A-100.pdf; for any other pdf value the name
	 * is unchanged.
	 */
	String getFileName() {
		String fileName = getParameter("fileName");
		if (pdf.equals("noprintPdf") || pdf.equals("printablePdf")) {
			fileName = changeFileName(fileName, ".pdf");
		}
		return fileName;
	}
	
	/**
	 * Calls the page's JavaScript window.close through the netscape.javascript bridge.
	 */
	private void closeWindow() {
		// javascriptのwindow close
		JSObject window = JSObject.getWindow(this);
		window.call("close", null);
	}
	
	/**
	 * Loaded lazily once and cached in appletProp; a missing file gives an empty set, while an
	 * unreadable or malformed XML file throws to the caller, which during init ends in init's
	 * catch.
	 */
	private Properties getAppProperties() throws Exception {

		InputStream is = null;

		if (appletProp == null) {
			appletProp = new Properties();
			try {
				String propFileName = getDlManagerHome().getPath()
						+ File.separator + PROP_FILE_NAME;
				File propFile = new File(propFileName);
				if (propFile.exists()) {
					is = new FileInputStream(propFile);
					appletProp.loadFromXML(is);
				}
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

		return appletProp;
	}

	/**
	 * Stores the downloadFolder entry and rewrites the whole XML file in UTF-8; it is called after
	 * each successful save and again on destroy.
	 */
	private void storeAppProperties() throws Exception {

		OutputStream os = null;

		try {
			getAppProperties().setProperty("downloadFolder", downloadFolder.toString());
			os = new FileOutputStream(getDlManagerHome().getPath()
					+ File.separator + PROP_FILE_NAME);
			appletProp.storeToXML(os, "DLManager config parameter", "UTF-8");
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}
	
	/**
	 * Uses the stored folder if there is one, else the FileSystemView default directory; whether
	 * the folder still exists is not checked here.
	 */
	private File getDownloadFolder() throws Exception {
		String downloadFolder = getAppProperties().getProperty("downloadFolder");
		if (downloadFolder == null) {
			downloadFolder = fs.getDefaultDirectory().toString();
		}
		
		return new File(downloadFolder);
	}
	
	/**
	 * Both paths are canonical, so names containing .. or separators are resolved before the
	 * check, and anything not strictly inside temp is rejected; for example ../x.pdf resolves to
	 * the home folder itself and throws.
	 */
	private File getTempFile(String name) throws IOException {
		String basePath = temp.getCanonicalPath();
		File file = new File(basePath + File.separator + name).getCanonicalFile();
		if (!file.getPath().startsWith(basePath + File.separator)) {
			throw new IOException("Invalid file name: " + name);
		}
		return file;
	}
	
	/**
	 * Replaces everything from the last dot onward, so a.b.dwg with .tmp gives a.b.tmp; null,
	 * empty or dot-less names come back unchanged and so receive no new extension.
	 */
	private String changeFileName(String fileName, String extension) {
		if ((fileName != null) && (fileName.length() > 0) && (fileName.contains("."))){
			return fileName.substring(0, fileName.lastIndexOf(".")) + extension;
		} else {
			return fileName;
		}
	}
	
	/**
	 * Copies one byte at a time through buffered streams, truncating outFile first; it closes both
	 * streams, including the caller's input stream, and only prints close failures.
	 */
	private void writeFile(InputStream inStream, File outFile) throws IOException {

		BufferedInputStream in = null;
		BufferedOutputStream out = null;
		
		try {
			in = new BufferedInputStream(inStream);

			// ストリームの出力先
			out = new BufferedOutputStream(new FileOutputStream(outFile, false));

			int c; 
			while ((c = in.read()) != -1) { 
				out.write(c); 
			}
			out.flush();

		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * The same copy, reading from a file; it moves the finished .tmp download to the user's chosen
	 * path, overwriting any existing file there.
	 */
	private void writeFile(File inFile, File outFile) throws IOException {

		BufferedInputStream in = null;
		BufferedOutputStream out = null;
		
		try {
			in = new BufferedInputStream(new FileInputStream(inFile));

			// ストリームの出力先
			out = new BufferedOutputStream(new FileOutputStream(outFile));

			int c; 
			while ((c = in.read()) != -1) { 
				out.write(c); 
			}
			out.flush();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * A null filter lists every entry; only regular files are deleted, and subfolders are left in
	 * place.
	 */
	private void deleteTmpFiles(FilenameFilter filter) {
		for (File file : temp.listFiles(filter)) {
			if (file.isFile()) {
				file.delete();
			}
		}
	}
	
	/**
	 * Timeouts are 5 s to connect and 20 s per socket read. The session is carried as a JSESSIONID
	 * cookie scoped to the given domain. A non-200 response is returned, not thrown, with
	 * STATUS_ERROR set, a message shown and an error report sent. Only transport failures abort
	 * the request and are rethrown.
	 */
	private HttpResponse doHttpGet(HttpClient http) throws Exception {

		HttpParams params = http.getParams();

		// HttpClient connection timeout
		HttpConnectionParams.setConnectionTimeout(params, HTTP_CONNECTION_TIMEOUT);
		// HttpClient socket timeout
		HttpConnectionParams.setSoTimeout(params, HTTP_SOCKET_TIMEOUT);

		// The URL is built from the current status, so callers set status before calling this.
		HttpGet httpGet = new HttpGet(getUrlForDownload(downloadUrl));
		
		// HttpContextを作成する
		HttpContext localContext = new BasicHttpContext();
		
		// 送信するcookieにセットする
		CookieStore cookieStore = new BasicCookieStore();
		// cookieにJSESSIONIDを設定する
		BasicClientCookie cookie = new BasicClientCookie("JSESSIONID", sid);
		// cookieに送信先を設定する
		cookie.setDomain(domain);
		// cookieStoreに設定する
		cookieStore.addCookie(cookie);
		// HttpContextにcookieを保持したcookieStoreを設定する
		// executeメソッドの第２引数に指定し、cookieをサーバーへ送る
		localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);

		HttpResponse res = null;
		try {

			res = http.execute(httpGet, localContext);

			int statusCode = res.getStatusLine().getStatusCode();
			// After the report the response is still returned, and callers test status, not the
			// status code.
			if (statusCode != HttpStatus.SC_OK) {
				// ステータスコード毎のエラーメッセージ
				switch(statusCode) {
				// 400, 401 and 404 each have their own message, while 500 and every other code
				// share one.
				case HttpStatus.SC_BAD_REQUEST:
					showErrorMessage(messageProp.getMessage("message.http.response.failed.make.file"));
					break;
				case HttpStatus.SC_UNAUTHORIZED:
					showErrorMessage(messageProp.getMessage("message.http.response.invalid.login"));
					break;
				case HttpStatus.SC_NOT_FOUND:
					showErrorMessage(messageProp.getMessage("message.http.response.nofile.data"));
					break;
				case HttpStatus.SC_INTERNAL_SERVER_ERROR:
					showErrorMessage(messageProp.getMessage("message.http.response.failed.obtain.file.data"));
					break;
				default:
					showErrorMessage(messageProp.getMessage("message.http.response.failed.obtain.file.data"));
					break;
				}
				// Statusの設定
				status = STATUS_ERROR;

				System.out.println(res.getStatusLine());

				// エラー通知
				doHttpGetForError();
			}
			
			return res;

		} catch (Exception e) {

			// Aborting releases the failed request's connection; rethrowing makes the caller skip
			// the body handling.
			httpGet.abort();
			
			// Statusの設定
			status = STATUS_ERROR;

			// エラーメッセージ
			showErrorMessage(messageProp.getMessage("message.http.failed.obtain.file.data", e.getLocalizedMessage()));
			
			e.printStackTrace();

			throw e;
			
		}

	}

	/**
	 * Best-effort report: the same GET as doHttpGet, but every call site has already set
	 * STATUS_ERROR, so getUrlForDownload sends only prefix, page, DLM_REQ and act=error. Any
	 * failure, including a non-200 answer, is dropped after one console line, and the body is
	 * discarded.
	 */
	private void doHttpGetForError() {

		// HttpClient
		HttpClient http = new DefaultHttpClient();

		// Http Get
		HttpParams params = http.getParams();

		// HttpClient connection timeout
		HttpConnectionParams.setConnectionTimeout(params, HTTP_CONNECTION_TIMEOUT);
		// HttpClient socket timeout
		HttpConnectionParams.setSoTimeout(params, HTTP_SOCKET_TIMEOUT);

		HttpGet httpGet = new HttpGet(getUrlForDownload(downloadUrl));

		// HttpContextを作成する
		HttpContext localContext = new BasicHttpContext();

		// 送信するcookieにセットする
		CookieStore cookieStore = new BasicCookieStore();
		// cookieにJSESSIONIDを設定する
		BasicClientCookie cookie = new BasicClientCookie("JSESSIONID", sid);
		// cookieに送信先を設定する
		cookie.setDomain(domain);
		// cookieStoreに設定する
		cookieStore.addCookie(cookie);
		// HttpContextにcookieを保持したcookieStoreを設定する
		// executeメソッドの第２引数に指定し、cookieをサーバーへ送る
		localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);

		HttpResponse res = null;

		HttpEntity entity = null;
		try {

			res = http.execute(httpGet, localContext);

			// response message bodyの取得
			entity = res.getEntity();

			int statusCode = res.getStatusLine().getStatusCode();
			if (statusCode != HttpStatus.SC_OK) {
				// Thrown only to reach the shared catch, which aborts and logs; the finally still
				// drains the entity and shuts the client down.
				throw new Exception();
			}

		} catch (Exception e) {
			httpGet.abort();
			System.out.println("request failed for error.log!");
			return;
		} finally {
			if (entity != null) {
				try {
					entity.consumeContent();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			http.getConnectionManager().shutdown();
		}
	}

	private String getUrlForDownload(String url) {

		// A base URL that already ends in '?' is used as is, so a base ending in dl becomes
		// dl?prefix=... either way.
		if (!url.endsWith("?")) {
			url = url + "?";
		}

		List<NameValuePair> params = new LinkedList<NameValuePair>();
		
		params.add(new BasicNameValuePair("prefix", prefix));
		params.add(new BasicNameValuePair("page", page));
		// In error mode the drawing fields are left out, so the report names only the page and the
		// action.
		if (status != STATUS_ERROR) {
			params.add(new BasicNameValuePair("DRWG_NO", drwgNo));
			params.add(new BasicNameValuePair("FILE_NAME", fileNameOrg));
			params.add(new BasicNameValuePair("PATH_NAME", pathName));
			params.add(new BasicNameValuePair("DRWG_SIZE", drwgSize));
			params.add(new BasicNameValuePair("PDF", pdf));
		}
		params.add(new BasicNameValuePair("DLM_REQ", "1"));
		params.add(new BasicNameValuePair("act", getActValue()));

		// Names and values are form-encoded in UTF-8 and joined with '&'.
		String queryString = URLEncodedUtils.format(params, "UTF-8");
		
		return url + queryString;
	}

	private String getActValue() {
		String act = null;
		// STATUS_INIT has no case here, so it yields a null act.
		switch(status) {
		case DLManager.STATUS_ERROR:
			act = "error";
			break;
		case DLManager.STATUS_OPEN:
			act = "open";
			break;
		case DLManager.STATUS_SAVE:
			act = "save";
			break;
		case DLManager.STATUS_CANCEL:
			act = "cancel";
			break;
		}
		return act;
	}

	/**
	 * messageArea is created in getJContentPane, or by init's catch when init fails before that
	 * point.
	 */
	private void showErrorMessage(String errorMessage) {
		messageArea.setText(errorMessage);
		messageArea.setForeground(Color.RED);
	}
	
	private void resetErrorMessage() {
		// Restores the file name in black, the text the panel starts with; each action calls this
		// first so an earlier error does not remain visible.
		messageArea.setText(fileName);
		messageArea.setForeground(Color.BLACK);
	}

}
