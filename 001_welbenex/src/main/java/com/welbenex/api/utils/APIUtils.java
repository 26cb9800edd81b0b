package com.welbenex.api.utils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.welbenex.api.dto.JobExecute;
import com.welbenex.api.dto.JobFile;
import com.welbenex.api.dto.SubmitJobFileDTO;
import com.welbenex.ebp.EBP;
import com.welbenex.ebp.EBPConfig;
import com.welbenex.pgm.Utils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.core.HttpHeaders;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class APIUtils {

	private static final String AUTHORIZATION_PROPERTY = "Authorization";
	private static final String AUTHENTICATION_SCHEME = "Basic";

	private static final String[] OS_LINE_SEPARATORS = { "\r\n", "\r", "\n" };
	
	
	public static String getAuthorizedUser(HttpHeaders httpheaders) {
		List<String> authorization = httpheaders.getRequestHeaders().get(AUTHORIZATION_PROPERTY);
        return getAuthorizedUser(authorization);
	}
	
	public static String getAuthorizedUser(HttpServletRequest request) {
		List<String> authorization = Collections.list(request.getHeaders(AUTHORIZATION_PROPERTY));
		return getAuthorizedUser(authorization);
	}
	
	private static String getAuthorizedUser(List<String> authorization) {
		// Check security configuration - if enabled, we need to enforce authentication
		// If the EBP Console API security is enabled AND a RAC is configured,
		// we treat all authentication failures as errors to prevent security bypass
		boolean isSecurityEnabled = EBPConfig.enableEBPCosoleAPISecurity();
		boolean isRACEnabled = EBP.OurRAC != null;
		// Missing or bad credentials throw only when both the console security flag is on and a
		// RAC exists. Otherwise every failure falls back to the default user "EBP".
		boolean shouldEnforceAuth = isSecurityEnabled && isRACEnabled;

        // Both callers can land here: the JAX-RS header map gives null for an absent header, and
        // the servlet path gives an empty list.
        if (authorization == null || authorization.isEmpty()) {
			if (shouldEnforceAuth) {
				throw new IllegalStateException("Authorization header missing - authentication required. Please log in again.");
			}
			// Security disabled or no RAC - return the default user
			return "EBP";
		}
		
        // replaceFirst takes a regex and strips only the first "Basic " it finds. A header in any
        // other scheme is passed on whole and usually fails to decode below.
        String encodedUserPassword = authorization.get(0).replaceFirst(AUTHENTICATION_SCHEME + " ", "");

		//decode username and password
		String usernameAndPassword;
		try {
			usernameAndPassword = new String(Base64.getDecoder().decode(encodedUserPassword.getBytes()));
		} catch (IllegalArgumentException e) {
			if (shouldEnforceAuth) {
				throw new IllegalStateException("Invalid authorization header - authentication failed. Please log in again.");
			}
			return "EBP";
		}

		// Verify username is not empty (protect against password-only auth)
		if (usernameAndPassword.isEmpty() || usernameAndPassword.charAt(0) == ':') {
			if (shouldEnforceAuth) {
				throw new IllegalStateException("Invalid authorization - username is empty. Please log in again.");
			}
			return "EBP";
		}

		//split username and password tokens
		final StringTokenizer tokenizer = new StringTokenizer(usernameAndPassword, ":");
		if (!tokenizer.hasMoreTokens()) {
			if (shouldEnforceAuth) {
				throw new IllegalStateException("Invalid authorization format. Please log in again.");
			}
			return "EBP";
		}

		String username = tokenizer.nextToken();

		// Final check - username must not be null or empty
		if (username == null || username.trim().isEmpty()) {
			if (shouldEnforceAuth) {
				throw new IllegalStateException("Invalid authorization - username is empty. Please log in again.");
			}
			return "EBP";
		}

		return username;
	}

	/**
	 * Prepares job lines from JobExecute data and job deck with substitution parameters
	 *
	 * @param rs JSON string containing JobExecute data
	 * @param params Substitution parameters map
	 * @param jclFileContent Job deck content
	 * @return Array of job card lines
	 * @throws Exception if parsing or processing fails
	 */
	public static String[] prepareJobLines(String rs, Map<String, String> params, String jclFileContent) throws Exception {
		JobExecute job = new JobExecute();
		if(rs != null && !rs.trim().isEmpty()) {
			ObjectMapper objectMapper = new ObjectMapper();
			job = objectMapper.readValue(rs, JobExecute.class);
		}

		// If the second parameter has Parameters then add them to the job
		if (params != null && !params.isEmpty()) {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				job.addParamNamesItem(entry.getKey());
				job.addParamValuesItem(entry.getValue());
			}
		}

		// Deck text passed in overrides any deck from the JSON.
		if (jclFileContent != null) {
			job.setDeck(jclFileContent);
		}

		if (Objects.nonNull(job.getParamNames()) && job.getParamNames().size() > 0) {
			String deckWithSubstitionValues = replaceSubstitionParameters(job.getDeck(), job.getParamNames(),
					job.getParamValues());
			job.setDeck(deckWithSubstitionValues);
		}

		String[] jobLines = getJobLinesFromJobDeck(job.getDeck());
		return jobLines;
	}
	
	/**
	 * Prepares job lines from JobExecute data and job deck with substitution parameters
	 * 
	 * @param rs JSON string containing JobExecute data
	 * @param jclFileContent Job deck content
	 * @return Array of job card lines
	 * @throws Exception if parsing or processing fails
	 */
	public static String[] prepareJobLines(String rs, String jclFileContent) throws Exception {
		return APIUtils.prepareJobLines(rs, null, jclFileContent);
	}
	
	
	/**
	 * Prepares job lines from SubmitJobFileDTO data with substitution parameters
	 * 
	 * @param job SubmitJobFileDTO containing job deck and parameters
	 * @return Array of job card lines
	 * @throws Exception if processing fails
	 */
	public static String[] prepareJobLines(SubmitJobFileDTO job) throws Exception {
		
		// Converts editor HTML to plain lines. Removing "amp;" turns "&amp;&amp;(X)" back into
		// "&&(X)".
		job.setDeck(job.getDeck().replaceAll("<br/>", System.lineSeparator()).replaceAll("<p>", "").replaceAll("</p>",
				System.lineSeparator()).replaceAll("amp;", ""));
		
		if (Objects.nonNull(job.getParamNames()) && job.getParamNames().size() > 0) {
			// This rewrites the DTO's own name list, so a second call on the same object would
			// wrap the names twice.
			job.setParamNames(job.getParamNames().stream().map(paramName -> "&&(" + paramName + ")").collect(Collectors.toList()));
			String deckWithSubstitionValues = replaceSubstitionParameters(job.getDeck(), job.getParamNames(), job.getParamValues());
			job.setDeck(deckWithSubstitionValues);
		}

		String[] jobLines = getJobLinesFromJobDeck(job.getDeck());
		return jobLines;
	}
	
	
	/**
	 * Extracts job lines from job deck string
	 * 
	 * @param deck Job deck content
	 * @return Array of job card lines
	 */
	private static String[] getJobLinesFromJobDeck(String deck) {
		// Encoding and decoding with the job charset replaces characters that charset cannot hold.
		String linesCombined = new String(deck.getBytes(EBPConfig
				.getDefaultJobCharset()), EBPConfig.getDefaultJobCharset());

		// "\r\n" is tested before "\r" so CRLF text is not cut at every CR. Only the first
		// separator kind found is normalised, so mixed endings keep the others.
		String lineSeparator = Arrays.stream(OS_LINE_SEPARATORS).filter(linesCombined::contains).findFirst().orElse(System.lineSeparator());
		linesCombined = linesCombined.replaceAll(lineSeparator, System.lineSeparator());

		// split drops trailing empty strings, so blank lines at the end of the deck are lost. An
		// empty deck gives one empty line.
		String[] lines = linesCombined.split(System.lineSeparator());
		return lines;
	}
	
	
	/**
	 * Replaces substitution parameters in the deck with their values
	 * 
	 * Matches parameter names with values and replaces occurrences in the deck.
	 * Parameter names and values lists must have the same size.
	 * 
	 * @param deck Job deck content with placeholders
	 * @param paramNames List of parameter names to replace
	 * @param paramValues List of parameter values corresponding to names
	 * @return Deck content with substituted values
	 */
	private static String replaceSubstitionParameters(String deck, List<String> paramNames, List<String> paramValues) {
		String paramValue;
		String paramName;

		//first check to see if the number of parameters matches the number of values
		if (paramNames.size() != paramValues.size()) {
			throw new RuntimeException("Substition parameters are not matching! ParamNames has("+paramNames.size()+") ParamValues has("+paramValues.size()+") values.");
		}
		
		//Replace each substitution value
		for (int i = 0 ; i < paramNames.size() ; i++)
		{
			paramName = paramNames.get(i);
			paramValue = paramValues.get(i);
			
			if (paramValue == null) {
				throw new RuntimeException("Substition parameter value is not provided for paramName "+paramName);
			}
			
			if (paramName != null && paramValue !=null) {
				
				// Names may be given with or without the leading "&". The wrapped form "&&(X)"
				// already starts with one and is left as is.
				if (!paramName.startsWith("&")) {
				    paramName = "&" + paramName;
				}
				
				// a whole name: one followed by a name character is another, longer parameter
				deck = deck.replaceAll(Pattern.quote(paramName) + (paramName.endsWith(")") ? "" : "(?![\\w@#$])"), Matcher.quoteReplacement(paramValue));
			}
		}
		
		return deck;
	}
	
	
	/**
	 * Searches for a file with common extensions in JCLLib paths
	 * 
	 * Tries multiple extensions: .jcl, .JCL, .JCS, .jcs, or no extension
	 * 
	 * @param fileName Base filename to search for
	 * @return File object if found, null otherwise
	 */
	public static File searchFileWithExtensions(String fileName) {
		// Matching ignores case, so a name with an extension is found before the bare name, and
		// the case variants hit the same files.
		String[] variants = {fileName + ".jcl", fileName + ".JCL", fileName + ".JCS", fileName + ".jcs", fileName};
		File jclFile = null;
		for (String variant: variants) {
			jclFile = APIUtils.searchJCLLibs(variant);
			if (jclFile !=null) return jclFile;
		}
		
		return jclFile;
	}
	
	
	/**
	 * Searches for a file in JCLLib paths
	 * 
	 * @param fileName Filename to search for
	 * @return File object if found
	 * @throws RuntimeException if file not found
	 */
	public static File searchFile(String fileName) {
		File jclFile = APIUtils.searchJCLLibs(fileName);
		if (jclFile == null) {
			throw new RuntimeException("File '"+fileName+"' is not found under JCLLibs! ");
		}
		return jclFile;
	}
	
	/**
	 * Reads file content as a string
	 * 
	 * Reads all lines and joins them with system line separator.
	 * Uses default job charset from EBPConfig.
	 * 
	 * @param jclFile File to read
	 * @return File content as string
	 * @throws RuntimeException if file cannot be read
	 */
	public static String readFileContent(File jclFile) {
		String fileContent = null;
		try {
			// Line terminators are dropped and re-joined, so a trailing newline is lost. Bytes
			// invalid in the charset raise an IOException here.
			List <String> msgLines = Files.readAllLines(jclFile.toPath(), EBPConfig.getDefaultJobCharset());
			fileContent = String.join(System.lineSeparator(),  msgLines);
		} catch (IOException e) {
			throw new RuntimeException("There was an issue reading the file " + e.getMessage(), e);
		}
		return fileContent;
	}

	/**
	 * Searches for a file in JCLLib paths (case-insensitive)
	 * 
	 * Searches through all configured JCLLib paths (can be directories or single files).
	 * Returns the first matching file found.
	 * 
	 * @param fileName Filename to search for (case-insensitive)
	 * @return File object if found, null otherwise
	 */
	public static File searchJCLLibs(String fileName) {

		// Paths are searched in configured order. The first match wins, and an entry that is a
		// plain file matches by its own name.
		String[] jclLibPaths = Utils.JCLLib(true);

		for (String jclLibPath: jclLibPaths) {
			File jclLib = new File(jclLibPath);

			if (!jclLib.isDirectory() && jclLib.getName().equalsIgnoreCase(fileName)) {
				return jclLib;
			}

			if (jclLib.isDirectory()) {
				// If a directory holds names differing only in case, which one findAny returns is
				// not fixed.
				Optional<File> file = Arrays.asList(jclLib.listFiles()).stream().filter(pred -> pred.getName().equalsIgnoreCase(fileName)).findAny();
				if (file.isPresent()) {
					return file.get();
				}
			}
		}
		
		return null;
	}
	
	
	/**
	 * Searches for files in JCLLib paths by keyword (case-insensitive)
	 * 
	 * Searches through all configured JCLLib paths for files whose names start with the keyword
	 * and have .JCL extension. Returns a sorted list of JobFile objects.
	 * 
	 * @param search Keyword to search for (files starting with this string)
	 * @return List of JobFile objects sorted by name, then by JCLLib property
	 */
	public static List<JobFile> searchJCLLibsByKeyword(String search) {
		Map<String, String> jclLibPropertyMap = Utils.JCLLibPropertyMap(true);
		List<JobFile> jobFiles = new ArrayList<>();
		
		
		for (String property: jclLibPropertyMap.keySet()) {
			
			File jclLib = new File(jclLibPropertyMap.get(property));
			
			// Only the .JCL extension counts, in any case. An empty search matches every such
			// file.
			if (!jclLib.isDirectory() && jclLib.getName().toUpperCase().startsWith(search.toUpperCase())
					&& "JCL".equals(getFileExtension(jclLib.getName().toUpperCase()))) {
				// Strips the last extension, e.g. "PAYROLL.JCL" becomes "PAYROLL".
				jobFiles.add(new JobFile(jclLib.getName().replaceFirst("[.][^.]+$", ""), jclLib.getAbsolutePath(), property));
			}
			
			if (!jclLib.isDirectory()) {
				continue;
			}
			List<File> fileList = Arrays.asList(jclLib.listFiles()).stream().filter(pred -> pred.getName().toUpperCase().startsWith(search.toUpperCase())
					&& "JCL".equals(getFileExtension(pred.getName().toUpperCase()))).collect(Collectors.toList());
			
			fileList.stream().forEach(file -> jobFiles.add(new JobFile(file.getName().replaceFirst("[.][^.]+$", ""), file.getAbsolutePath(), property)));
		}
		
		Collections.sort(jobFiles, Comparator.comparing(JobFile::getName));


		// The same job name found in several libraries is listed together, ordered by library
		// property.
		List<JobFile> result = jobFiles.stream()
				.sorted(Comparator.comparing(JobFile::getName)
								  .thenComparing(JobFile::getJclLib))
				.collect(Collectors.toList());

		return result;

	}
	

	/**
	 * Extracts the file extension from a filename
	 * 
	 * @param fileName Filename to extract extension from
	 * @return File extension (without the dot) or empty string if none found
	 */
	public static String getFileExtension(String fileName) {
		String extension = "";
		int i = fileName.lastIndexOf('.');
		// "i > 0" means a name like ".jcl" has no extension. "a.b.jcl" gives "jcl" and "name."
		// gives "".
		if (i > 0) {
			extension = fileName.substring(i+1);
		}
		return extension;
	}
	
	
	/**
	 * Searches for a JCL file by exact name (case-insensitive) in JCLLib paths
	 * 
	 * Searches through all configured JCLLib paths for a file with the exact name provided.
	 * 
	 * @param fileName Exact filename to search for (case-insensitive)
	 * @return File object if found, null otherwise
	 */
	public static File getJCLByName(String fileName) {

		String[] jclLibPaths = Utils.JCLLib(true);

		for (String jclLibPath: jclLibPaths) {
			File jclLib = new File(jclLibPath);

			if (!jclLib.isDirectory() && jclLib.getName().toUpperCase().equals(fileName.toUpperCase())) {
				return jclLib;
			}

			if (jclLib.isDirectory()) {
				List<File> fileList = Arrays.asList(jclLib.listFiles()).stream().filter(pred -> pred.getName().toUpperCase().equals(fileName.toUpperCase())).collect(Collectors.toList());

				if (!fileList.isEmpty()) {
					return fileList.get(0);
				}
			}
		}
		
		return null;
	}
	
	
}
