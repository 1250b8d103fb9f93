package de.nm.ant;

import de.nm.string.XString;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.Execute;
import org.apache.tools.ant.taskdefs.ExecuteStreamHandler;
import org.apache.tools.ant.taskdefs.PumpStreamHandler;

/**
 * Base of the tasks that read <code>&lt;workdir&gt;/&lt;basename&gt;.&lt;ext&gt;</code> (or
 * srcfile) and write <code>&lt;workdir&gt;/&lt;outname&gt;.&lt;ext&gt;</code>.
 */
public abstract class AbstractSrcDestTask extends Task {

	/** the working directory. */
	protected File workdir = null;

	/** the name of the input without extension. */
	protected String basename = null;

	/** the name of the output without extension; basename if not set. */
	private String outname = null;

	/** the input file, read instead of workdir/basename if set. */
	private File srcfile = null;

	/** true, if srcfile is set. */
	protected boolean usesrcfile = false;

	/**
	 * Turns on the INFO lines of logVerboseHeader and logVerbose; when false both return without
	 * logging.
	 */
	protected boolean verbose = false;

	/**
	 * logDebug logs at INFO, not DEBUG, so with this set the lines appear without running Ant in
	 * debug mode.
	 */
	protected boolean debug = false;

	/** the size of the stream buffers. */
	protected int buffersize = 65536;

	/**
	 * the output name, or basename if not set (then the output replaces the input).
	 */
	protected String createOutname() {
		// When outname is unset, getOutputFile gives the same path as getInputFile for the same
		// ext.
		return outname == null ? basename : outname;
	}

	protected File createFile(final File dir, final String name) {
		return new File(dir, name);
	}

	protected File createFile(final File dir, final String name, final String ext) {
		// Joins as name.ext, e.g. "doc" and "pdf" give doc.pdf; a null ext gives doc.null.
		return createFile(dir, XString.concat(new String[] { name, ".", ext }));
	}

	protected InputStream createInputStream(final File file) throws FileNotFoundException {
		return new BufferedInputStream(new FileInputStream(file), buffersize);
	}

	protected OutputStream createOutputStream(final File file) throws FileNotFoundException {
		return new BufferedOutputStream(new FileOutputStream(file), buffersize);
	}

	private void checkNames() {
		if (workdir == null)
			throw new BuildException("'workdir' not set!");
		if (basename == null)
			throw new BuildException("'basename' not set!");
	}

	/**
	 * srcfile if usesrcfile is set, else <code>&lt;workdir&gt;/&lt;basename&gt;.&lt;ext&gt;</code>.
	 */
	protected File getInputFile(final String ext, final boolean usesrcfile) {
		// The parameter decides, not the field; srcfile is returned without checking workdir or
		// basename, so a task reading srcfile needs neither.
		if (usesrcfile)
			return srcfile;
		// Checked first so that a missing attribute fails with a named message instead of building
		// a path like "null.pdf" from a null basename.
		checkNames();
		return createFile(workdir, basename, ext);
	}

	protected File getOutputFile(final String ext) {
		checkNames();
		return createFile(workdir, createOutname(), ext);
	}

	protected void logVerboseHeader(final File input) {
		logVerboseHeader(input, null, null);
	}

	protected void logVerboseHeader(final File input, final String pages) {
		logVerboseHeader(input, pages, null);
	}

	protected void logVerboseHeader(final File input, final String pages, final File output) {
		if (!verbose)
			return;
		// A null input is printed as "null", since concat appends the null part.
		log(XString.concat(new Object[] { getTaskName(), ": ", input }), Project.MSG_INFO);
		if (pages != null)
			log("pages: " + pages, Project.MSG_INFO);
		if (output != null)
			logVerbose(output, true);
	}

	protected void logVerboseHeader(final File input, final File output, final boolean isoutput) {
		logVerboseHeader(input);
		// Unlike the three-argument overload, this logs the second file even when isoutput is
		// false, labelled as input.
		logVerbose(output, isoutput);
	}

	/**
	 * logs the file as output or input, if verbose is set.
	 */
	protected void logVerbose(final File file, final boolean isoutput) {
		if (verbose)
			log((isoutput ? "output: " : "input: ") + file, Project.MSG_INFO);
	}

	protected void logDebug(final String text) {
		if (debug)
			log(text, Project.MSG_INFO);
	}

	/**
	 * Wraps a checked exception so the build fails with the cause attached.
	 */
	protected void throwBuildException(final Exception e) {
		throw new BuildException(e);
	}

	/**
	 * pumps standard output and error of the program into the stream.
	 */
	protected ExecuteStreamHandler executeStreamHandler(final ByteArrayOutputStream stream) {
		// Output and error share one buffer, so their lines interleave there in the order written.
		return new PumpStreamHandler(stream, stream);
	}

	protected void setExecuteWorkingDir(final Execute exe, final File dir) {
		exe.setWorkingDirectory(dir);
	}

	/**
	 * runs the command with the arguments; fails if it cannot start or exits with an error.
	 */
	protected void executeCmd(final ExecuteStreamHandler esh, final Execute exe, final ArrayList<String> arguments,
			final String command) {
		// The command goes first, then the arguments in their list order; the caller's list is
		// left as it was.
		final ArrayList<String> cmd = new ArrayList<String>();
		cmd.add(command);
		cmd.addAll(arguments);
		exe.setCommandline(cmd.toArray(new String[cmd.size()]));
		logDebug(cmd.toString());
		final int rc;
		try {
			// Waits for the program to end and returns its exit code.
			rc = exe.execute();
		} catch (final IOException e) {
			throw new BuildException(command + " could not be started: " + e.getMessage(), e);
		}
		// A non-zero exit does not raise IOException; it is caught here, by Ant's platform rule
		// for failing exit codes.
		if (Execute.isFailure(rc))
			throw new BuildException(command + " failed with exit code " + rc);
	}

	public void setBasename(final String basename) {
		this.basename = basename;
	}

	public void setDebug(final boolean debug) {
		this.debug = debug;
	}

	public void setOutname(final String outname) {
		this.outname = outname;
	}

	/**
	 * the input file, read instead of workdir/basename.
	 * 
	 * @param srcfile
	 */
	public void setSrcfile(final File srcfile) {
		this.srcfile = srcfile;
		// Also set when srcfile is null, and nothing resets it, so once called the task never
		// reads workdir/basename.
		this.usesrcfile = true;
	}

	public void setVerbose(final boolean verbose) {
		this.verbose = verbose;
	}

	public void setWorkdir(final File workdir) {
		this.workdir = workdir;
	}

}
