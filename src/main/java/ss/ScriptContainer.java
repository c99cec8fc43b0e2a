package ss;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The current script: its file, its text, its infos, and the object that runs it.
 */
public class ScriptContainer {
	public String currentScriptFileName;
	public String currentScriptText = "";
	/** Special scripts are forgotten at their end, and keep the title */
	public boolean forgetScriptAtEnd;
	public String savedAuthor;
	public IScript currentScript;

	private int version;
	private String title;
	private String language;
	private String modificationDate;
	private int backgroundColor;
	private String infos;
	private List<String> tags;
	private final Set<String> usedFiles = new HashSet<String>();

	/** Reads the file named by currentScriptFileName into currentScriptText */
	public void readFromFile() throws IOException {
		currentScriptText = new String(Files.readAllBytes(new File(currentScriptFileName).toPath()), StandardCharsets.UTF_8);
		usedFiles.add(currentScriptFileName);
	}

	/**
	 * Unpacks the zip at the url (file:, http: or https:) into the data folder.
	 * @return {number of files, the names of the imported scripts}
	 */
	public Object[] importScript(MainWindow main, String url) throws IOException {
		File dataFolder = main.getDataFolder();
		String dataPath = dataFolder.getCanonicalPath() + File.separator;
		int nbFiles = 0;
		List<String> scripts = new ArrayList<String>();
		try (ZipInputStream zis = new ZipInputStream(new URL(url).openStream())) {
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				File file = new File(dataFolder, entry.getName());
				if (!file.getCanonicalPath().startsWith(dataPath))
					continue;
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				file.getParentFile().mkdirs();
				Files.copy(zis, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
				nbFiles++;
				if (entry.getName().startsWith("scripts/") && entry.getName().endsWith(".groovy"))
					scripts.add(entry.getName().substring("scripts/".length(), entry.getName().length() - ".groovy".length()));
			}
		}
		return new Object[] { nbFiles, String.join(", ", scripts) };
	}

	/**
	 * Groovy source of the class ss.FullScript_name, a ss.android.Script whose run() holds the
	 * script's text. The script's wait(s) calls become replacedByWait(s).
	 * @param ignored no other form of the class exists here
	 * @return the class text, or null when there is no script
	 */
	public String getScriptClassText(boolean ignored) {
		if (currentScriptFileName == null || currentScriptText == null || currentScriptText.trim().equals(""))
			return null;
		String name = new File(currentScriptFileName).getName().replaceAll("\\.groovy$", "").replaceAll("[^A-Za-z0-9_]", "_");
		return "package ss\n\n"
				+ "class FullScript_" + name + " extends ss.android.Script {\n"
				+ "public FullScript_" + name + "(ss.MainWindow main, ss.TextSource textSource) {\n"
				+ "super((ss.android.MainActivity) main, textSource)\n}\n\n"
				+ "public String run() throws InterruptedException {\n"
				+ currentScriptText.replaceAll("\\bwait\\s*\\(", "replacedByWait(")
				+ "\nreturn null\n}\n}\n";
	}

	/** Forgets the files that the previous script read */
	public void clearUsedFiles() {
		usedFiles.clear();
	}

	/** Keeps the infos that the script gives of itself */
	public void update(int version, String title, String author, String language, String modificationDate, int backgroundColor, String infos,
			List<String> tags) {
		this.version = version;
		this.title = title;
		this.savedAuthor = author;
		this.language = language;
		this.modificationDate = modificationDate;
		this.backgroundColor = backgroundColor;
		this.infos = infos;
		this.tags = tags;
	}
}
