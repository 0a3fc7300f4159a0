package fensarix.fdbdataupdater;

import fensarix.utils.SimpleLoggerAscii;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Test helper: product sources, scripts, runs as CLI joins them, and database reads. */
final class Fixture {

	/**
	 * The path is absolute, because CLITest's child JVM runs in a temporary directory where a
	 * relative path would not resolve.
	 */
	static final Path SCHEMA = Paths.get("example", "schema.sql").toAbsolutePath();

	private Fixture() {}

	/** The H2 in-memory URL of a named database, which keeps its tables and data for the test JVM. */
	static String url(String db) {
		// DB_CLOSE_DELAY=-1 keeps the in-memory database after its last connection closes. INIT
		// runs the schema on every connection, so schema.sql must tolerate existing tables.
		// Backslashes become '/' inside the SQL literal.
		return "jdbc:h2:mem:" + db + ";DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM '"
			+ SCHEMA.toString().replace('\\', '/') + "'";
	}

	/** Copies example/NAME into DIR/NAME and returns the copy. */
	static Path copyExample(String name, Path dir) throws IOException {
		Path to = dir.resolve(name);
		Files.createDirectories(to);
		try (Stream<Path> files = Files.list(Paths.get("example", name))) {
			for (Path f : (Iterable<Path>) files::iterator)
				Files.copy(f, to.resolve(f.getFileName()));
		}
		return to;
	}

	/** Writes text as ISO-8859-1, the charset in which the sources are read. */
	static void write(Path file, String text) throws IOException {
		// Characters outside Latin-1 cannot be written and become '?'.
		Files.write(file, text.getBytes(StandardCharsets.ISO_8859_1));
	}

	/**
	 * Entries are flat, with file names only and no directory entries.
	 */
	static Path zip(Path source, Path zip) throws IOException {
		try (OutputStream os = Files.newOutputStream(zip); ZipOutputStream zos = new ZipOutputStream(os);
				Stream<Path> files = Files.list(source)) {
			for (Path f : (Iterable<Path>) files::iterator) {
				zos.putNextEntry(new ZipEntry(f.getFileName().toString()));
				zos.write(Files.readAllBytes(f));
				zos.closeEntry();
			}
		}
		return zip;
	}

	/**
	 * Writes DIR/NAME.scr with every key the loads rely on (SettingsData keeps what an earlier
	 * script set) and then the extra lines, which override them.
	 */
	static Path script(Path dir, String name, String db, int loadType, Path source, String... extra)
			throws IOException {
		StringBuilder sb = new StringBuilder();
		sb.append("Driver=org.h2.Driver\nURL=").append(url(db)).append("\nUID=sa\nPWD=\n");
		// LoadType 1 is a full load; build treats anything else as incremental.
		sb.append("LoadType=").append(loadType).append("\nLocation=").append(source).append('\n');
		sb.append("LogFile=").append(dir.resolve(name + ".log")).append('\n');
		sb.append("DatabaseConnections=1\nCommitMode=0\ncommitintconn=500\navoiddeadlock=0\n");
		sb.append("usepreparedstatements=1\nusehybridps=0\nreusestats=1\nclosestatoncommit=0\n");
		sb.append("commitonnewstat=0\ntracelevel=0\nquerytimeout=-1\ndriverlog=\n");
		for (String line : extra)
			sb.append(line).append('\n');
		Path script = dir.resolve(name + ".scr");
		// The script itself is written as UTF-8, unlike the sources.
		Files.write(script, sb.toString().getBytes(StandardCharsets.UTF_8));
		return script;
	}

	/** Reads the settings and runs the action on this thread, as CLI does. */
	static DoAction run(Path script) throws Exception {
		return run(script, new NullStatus());
	}

	static DoAction run(Path script, Status status) throws Exception {
		DoAction act = build(script, status);
		act.run();
		return act;
	}

	static DoAction build(Path script, Status status) throws Exception {
		SettingsData sd = SettingsData.getInstance();
		// The first argument is the script itself, as CLI passes it.
		sd.fromFile(script.toFile(), new String[] {script.toString()});
		SimpleLoggerAscii logger = new SimpleLoggerAscii(sd.getLogFileFile());
		if (sd.getActionType() == 1)
			return new DoFullLoad(status, logger);
		return new DoIncremental(status, logger);
	}

	static String log(Path script) throws IOException {
		String name = script.getFileName().toString().replace(".scr", ".log");
		return new String(Files.readAllBytes(script.resolveSibling(name)), StandardCharsets.UTF_8);
	}

	/** The rows of a query, a line each, fields joined by '|'. */
	static String rows(String db, String sql) throws SQLException {
		// The same URL reaches the same in-memory database the action wrote to, because
		// DB_CLOSE_DELAY keeps it open.
		try (Connection c = DriverManager.getConnection(url(db), "sa", "");
				Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
			List<String> lines = new ArrayList<>();
			int n = rs.getMetaData().getColumnCount();
			while (rs.next()) {
				StringBuilder sb = new StringBuilder();
				for (int i = 1; i <= n; i++)
					sb.append(i > 1 ? "|" : "").append(rs.getString(i));
				lines.add(sb.toString());
			}
			// No rows gives an empty string.
			return String.join("\n", lines);
		}
	}

	/** Every example table, in key order. */
	static String all(String db) throws SQLException {
		// DBVERSION has no ORDER BY; it holds a single row in these tests.
		return rows(db, "SELECT * FROM DBVERSION") + "\n" + rows(db, "SELECT * FROM MANUFACTURER ORDER BY 1")
			+ "\n" + rows(db, "SELECT * FROM DRUG ORDER BY 1");
	}
}
