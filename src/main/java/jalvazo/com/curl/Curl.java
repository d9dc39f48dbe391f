/*
 * Runs an external curl process for a URL and returns its standard output stream. Static methods
 * set the command and the global options shared by every instance through the CurlCommand
 * singleton. Each instance collects headers, extra options and cookies. getInputStream then builds
 * the argument list in a fixed order: command, global options, proxy user, proxy, headers,
 * options, cookie and URL. The full line is logged with secrets masked, stdin is fed from a file
 * under the system path, and a background thread echoes curl-related stderr lines.
 */
package jalvazo.com.curl;

import jalvazo.com.env.Environments;
import jalvazo.com.jxbrowser.JxBrowserDriver;
import jalvazo.com.proxy.ProxyServer;

import com.teamdev.jxbrowser.cookie.Cookie;
import com.teamdev.jxbrowser.cookie.CookieStore;
import com.teamdev.jxbrowser.engine.Engine;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public final class Curl {

	/**
	 * When true, cookie and token header values are masked in the logged command. The property
	 * defaults to true.
	 */
	private static final boolean MASK_COOKIES = Environments.getProp().getBoolProperty("curl_mask_cookies", true);
	/**
	 * Name of the file under the system path whose contents become curl's standard input.
	 */
	private static final String TEMP_INP_NAME = ".curl";

	public static void setCommand(String command) {
		CurlCommand.getInstance().setCommand(command);
	}

	public static String getCommand() {
		return CurlCommand.getInstance().getCommand();
	}

	public static void setGlobalOptions(String options) {
		CurlCommand.getInstance().setOptions(options);
	}

	/**
	 * Joins the shared options with single spaces and skips nulls. Returns null when there are no
	 * options or all of them are null.
	 */
	public static String getGlobalOptions() {
		String[] options = CurlCommand.getInstance().getOptions();

		if (options == null || options.length < 1) {
			return null;
		}

		String totOptions = null;
		for (String option : options) {
			if (option == null) {
				continue;
			} else if (totOptions == null) {
				totOptions = option;
			} else {
				totOptions += " " + option;
			}
		}

		return totOptions;
	}

	private String url;

	private List<String> headers;

	private List<String> options;

	private List<Cookie> cookies;

	private File workDirectory;

	private long waitingTime;

	private boolean withJxBrowserCookies;

	/**
	 * The URL is trimmed and may end up empty, in which case getInputStream returns null. A
	 * waiting time of -1 means no pause after start.
	 */
	public Curl(String url) {
		if (url == null) {
			throw new IllegalArgumentException("url is null.");
		}

		this.url = url.trim();
		this.headers = null;
		this.options = null;
		this.cookies = null;

		this.workDirectory = null;
		this.waitingTime = -1L;
		this.withJxBrowserCookies = false;
	}

	/**
	 * Blank or null headers are dropped. The list is created on first use, so null means no
	 * headers. Each header later becomes its own --header argument.
	 */
	public void addHeader(String header) {
		header = (header == null) ? null : header.trim();
		if (header == null || header.isEmpty()) {
			return;
		}

		if (this.headers == null) {
			this.headers = new ArrayList<String>();
		}

		this.headers.add(header);
	}

	/**
	 * Each option is trimmed and added as a single argument, so a flag and its value must be
	 * passed as separate strings.
	 */
	public void addOptions(String... options) {
		if (options == null || options.length < 1) {
			return;
		}

		for (String option : options) {
			option = (option == null) ? null : option.trim();
			if (option == null || option.isEmpty()) {
				continue;
			}

			if (this.options == null) {
				this.options = new ArrayList<String>();
			}

			this.options.add(option);
		}
	}

	/**
	 * These cookies are only sent if setWithJxBrowserCookies(true) is also called.
	 */
	public void addJxBrowserCookies(Cookie... cookies) {
		if (cookies == null || cookies.length < 1) {
			return;
		}

		for (Cookie cookie : cookies) {
			if (cookie != null) {
				if (this.cookies == null) {
					this.cookies = new ArrayList<Cookie>();
				}
				this.cookies.add(cookie);
			}
		}
	}

	public void setWorkDirectory(File workDirectory) {
		this.workDirectory = workDirectory;
	}

	/**
	 * A positive value makes getInputStream wait on this object for that many milliseconds after
	 * curl starts. Zero or less skips the wait.
	 */
	public void setWaitingTime(long waitingTime) {
		this.waitingTime = waitingTime;
	}

	public void setWithJxBrowserCookies(boolean withJxBrowserCookies) {
		this.withJxBrowserCookies = withJxBrowserCookies;
	}

	/**
	 * Returns curl's stdout, which the caller must read and close. Returns null when the URL is
	 * empty or no command is set. A launch failure closes any streams already opened and is
	 * rethrown as IOException.
	 */
	public InputStream getInputStream() throws IOException {
		if (this.url == null || this.url.isEmpty()) {
			return null;
		}

		String curlCommand = CurlCommand.getInstance().getCommand();
		if (curlCommand == null || curlCommand.isEmpty()) {
			System.err.println("[Curl] command not found.");
			return null;
		}

		String[] globalOptions = CurlCommand.getInstance().getOptions();

		String totCommand = null;
		InputStream inpStream = null;
		InputStream errStream = null;

		try {
			ProcessBuilder builder = new ProcessBuilder();

			if (this.workDirectory != null) {
				builder.directory(this.workDirectory);
			}

			builder.command().add(curlCommand);

			// These flags record whether the global options already name a proxy or proxy user, so
			// the ProxyServer settings are only added when they don't. Only the exact tokens -x,
			// --proxy, -U and --proxy-user are recognised, not forms like --proxy=host.
			boolean hasProxyOption = false;
			boolean hasProxyUserOption = false;

			if (globalOptions != null && globalOptions.length > 0) {
				for (String globalOption : globalOptions) {
					if (globalOption == null || globalOption.isEmpty()) {
						continue;
					}

					if ("-x".equals(globalOption) || "--proxy".equals(globalOption)) {
						hasProxyOption = true;
					}

					if ("-U".equals(globalOption) || "--proxy-user".equals(globalOption)) {
						hasProxyUserOption = true;
					}

					builder.command().add(globalOption);
				}
			}

			if (!hasProxyUserOption) {
				String user = this.getProxyUser();
				if (user != null && !user.isEmpty()) {
					builder.command().add("--proxy-user");
					builder.command().add(user);
				}
			}

			if (!hasProxyOption) {
				String host = this.getProxyHost();
				if (host != null && !host.isEmpty()) {
					builder.command().add("--proxy");
					builder.command().add("http://" + host);
				}
			}

			if (this.headers != null && !this.headers.isEmpty()) {
				for (String header : this.headers) {
					if (header == null || header.isEmpty()) {
						continue;
					}

					builder.command().add("--header");
					builder.command().add(header);
				}
			}

			if (this.options != null && !this.options.isEmpty()) {
				for (String option : this.options) {
					if (option == null || option.isEmpty()) {
						continue;
					}

					builder.command().add(option);
				}
			}

			if (this.withJxBrowserCookies) {
				List<Cookie> cookies = null;

				try {
					// Browser cookies are looked up for this URL. Any failure there leaves only
					// the cookies added by hand.
					Engine engine = JxBrowserDriver.getInstance().getEngine();
					CookieStore cookieStore = (engine == null) ? null : engine.cookieStore();
					cookies = (cookieStore == null) ? null : cookieStore.cookies(this.url);
				} catch (Exception e) {
					e.printStackTrace();
					cookies = null;
				}

				// Merges into a new list rather than the one returned by the cookie store, with
				// browser cookies first and manual ones after.
				if (this.cookies != null && !this.cookies.isEmpty()) {
					if (cookies == null || cookies.isEmpty()) {
						cookies = new ArrayList<Cookie>();
					} else {
						cookies = new ArrayList<Cookie>(cookies);
					}

					cookies.addAll(this.cookies);
				}

				if (cookies != null && !cookies.isEmpty()) {
					String strCookie = null;

					try {
						// Joins all cookies as name=value pairs separated by semicolons, e.g.
						// a=1;b=2, and sends them in one --cookie argument.
						strCookie = cookies.stream()
								.map(cookie -> cookie.name() + "=" + cookie.value())
								.collect(Collectors.joining(";"));
					} catch (Exception e) {
						e.printStackTrace();
						strCookie = null;
					}

					if (strCookie != null && !strCookie.isBlank()) {
						// On Windows each double quote becomes a backslash followed by a quote,
						// because the backslashes in the replacement string are themselves
						// escapes.
						if (Environments.isWindows()) {
							strCookie = strCookie.replaceAll("\"", "\\\\\"");
						} else {
							strCookie = strCookie.replaceAll("\"", "\\\"");
						}

						builder.command().add("--cookie");
						builder.command().add(strCookie);

						System.out.println("[Curl] " + cookies.size() + " Cookie" + ((cookies.size() > 1) ? "s" : "") + " set.");
					}
				}
			}

			builder.command().add(this.url);

			List<String> commandList = builder.command();
			if (commandList != null) {
				for (String command : commandList) {
					if (command == null) {
						continue;
					} else if (totCommand == null) {
						totCommand = command;
					} else {
						totCommand += " " + command;
					}
				}
			}

			if (MASK_COOKIES) {
				totCommand = totCommand.replaceAll(
						"(?<=--cookie |X-XSRFToken: |Authorization: token |X-API-KEY:).+?(?= )",
						"***");
			}

			// proxy credentials are never written to the log
			totCommand = totCommand.replaceAll("(?<=--proxy-user |-U ).+?(?= )", "***");

			System.out.println("[Curl] COMMAND: " + totCommand);

			// curl's stdin is redirected from the system-path file when that file can be prepared.
			// Otherwise stdin stays a pipe that this code never writes to.
			File inpFile = this.getInputFile();
			if (inpFile != null) {
				builder.redirectInput(inpFile);
			}

			Process process = builder.start();
			inpStream = process.getInputStream();
			errStream = process.getErrorStream();

		} catch (Exception e) {
			if (inpStream != null) {
				inpStream.close();
			}

			if (errStream != null) {
				errStream.close();
			}

			e.printStackTrace();
			throw new IOException(e);
		}

		// The pause is a timed wait on this instance. An interrupt ends it early and is only
		// printed.
		if (this.waitingTime > 0L) {
			synchronized (this) {
				try {
					this.wait(this.waitingTime);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		final String finalTotCommand = totCommand;
		final InputStream finalErrStream = errStream;

		// Stderr is read on its own thread while the caller reads stdout. That thread also closes
		// the error stream when it finishes.
		Thread thread = new Thread(
				() -> this.printError(finalTotCommand, finalErrStream));
		thread.start();

		return inpStream;
	}

	/**
	 * Echoes only stderr lines containing "curl" in any case. The command is printed once, just
	 * before the first matching line.
	 */
	private void printError(String command, InputStream errStream) {
		if (errStream == null) {
			return;
		}

		boolean firstLine = true;
		BufferedReader reader = null;

		try {
			reader = new BufferedReader(new InputStreamReader(errStream));

			String line = null;
			while ((line = reader.readLine()) != null) {
				if (!line.toLowerCase().contains("curl")) {
					continue;
				}

				if (firstLine) {
					firstLine = false;
					if (command != null && !command.isEmpty()) {
						System.err.println("[Curl] COMMAND: " + command);
					}
				}

				System.err.println("[Curl] " + line);
			}

		} catch (IOException e) {
			e.printStackTrace();

		} finally {
			try {
				if (reader != null) {
					reader.close();
				}

			} catch (IOException e) {
				e.printStackTrace();
			}

			try {
				errStream.close();

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds host or host:port from the shared ProxyServer when it is available, e.g. host proxy
	 * with port 8080 gives proxy:8080. A blank port leaves the bare host.
	 */
	private String getProxyHost() {
		if (!ProxyServer.getInstance().isAvail()) {
			return null;
		}

		String host = ProxyServer.getInstance().getHost();
		host = (host == null) ? null : host.trim();
		if (host == null || host.isEmpty()) {
			return null;
		}

		String port = ProxyServer.getInstance().getPort();
		port = (port == null) ? null : port.trim();
		if (port != null && !port.isEmpty()) {
			host += ":" + port;
		}

		return host;
	}

	/**
	 * Returns user:password for --proxy-user. Returns null when the proxy is unavailable or either
	 * part is blank, so no half-filled credential is sent.
	 */
	private String getProxyUser() {
		if (!ProxyServer.getInstance().isAvail()) {
			return null;
		}

		String user = ProxyServer.getInstance().getUser();
		user = (user == null) ? null : user.trim();
		if (user == null || user.isEmpty()) {
			return null;
		}

		String pass = ProxyServer.getInstance().getPassword();
		pass = (pass == null) ? null : pass.trim();
		if (pass == null || pass.isEmpty()) {
			return null;
		}

		return user + ":" + pass;
	}

	/**
	 * Makes sure the system-path file exists and is readable, creating it empty if it is absent.
	 * Returns null on any failure, so curl keeps its default stdin.
	 */
	private File getInputFile() {
		String systemPath = Environments.getSystemPath();
		if (systemPath == null || systemPath.isEmpty()) {
			return null;
		}

		File file = new File(systemPath, TEMP_INP_NAME);

		try {
			if (file != null && !file.isFile()) {
				if (!file.createNewFile()) {
					file = null;
				}
			}

			if (file != null && !file.canRead()) {
				if (!file.setReadable(true)) {
					file = null;
				}
			}

		} catch (Exception e) {
			file = null;
		}

		return file;
	}
}
