/*
 * Browses the device file system through FileConnection, shows a text file in an editable field,
 * and writes new text files. getdir builds the list of roots. Picking an entry goes through
 * commandAction, which runs showdir or showfile on a new thread; curdir is the shared path that
 * showdir extends and Back trims. Saving goes from a document or file screen to the name form
 * built by saveFile, then on OK to filesave and confirmsave, which writes only to a name that does
 * not exist yet. The commands are created in getdir and reused by every screen, so getdir must run
 * before any other screen is built.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class TapNType extends MIDlet
	implements CommandListener
{
	public Command cmdView;
	public Command cmdBack;
	public Command cmdExit;
	public Command cmdNew;
	public Command cmdOk;
	public Command cmdSave;
	public Command cmdAbout;
	public Command cmdEdit;
	public TextBox doc;
	public List list;
	public List browser;
	/**
	 * Path of the listed directory, relative to the file URL root. It ends in "/" once a root is
	 * entered and is empty while the roots are listed.
	 */
	public String curdir;
	public String info;
	public Form fmain;
	public Form newfile;
	/**
	 * Ends up holding the last root appended by getdir; commandAction compares the selected entry
	 * with it.
	 */
	public String roots;
	/**
	 * Text waiting to be written while the name form is shown; set by saveFile and passed on when
	 * OK is chosen.
	 */
	public String ftext;
	public String filetxt;
	public String finame;
	public String filetext;
	public String charnumber;
	
	// Separator
	public static final String SEP = "/";
	// Parent directory
	public static final String UP = "..";
	// Separator Char
	public static final char cSEP = '/';
	// Icons for list entries and the about box
	public Image dirIcon, fileIcon, rootIcon, logo;
	public TextField fname, fedit;
	public Form frm, frmRead;
	
	/**
	 * Each icon falls back to null when its image cannot be loaded, so entries then show text
	 * only. The method also resets curdir to empty, builds the commands and shows the root list.
	 */
	public void getdir()    {
		try    {
			dirIcon = Image.createImage("/icons/dir.png");
		} catch(IOException e)    {
			dirIcon = null;
		}
		try    {
			fileIcon = Image.createImage("/icons/file.png");
		} catch(IOException e)    {
			fileIcon = null;
		}
		try    {
			rootIcon = Image.createImage("/icons/drive.png");
		} catch(IOException e)    {
           rootIcon = null;
		}
		try    {
			logo = Image.createImage("/icons/icon.png");
		} catch(IOException e)    {
			logo = null;
		}
			curdir = "";
			list = new List("Browse...", Choice.IMPLICIT);
			
			cmdView = new Command("Open", Command.SCREEN, 0);
			cmdBack = new Command("Back", Command.BACK, 1);
			cmdExit = new Command("Exit", Command.EXIT, 1);
			cmdNew = new Command("New", Command.SCREEN, 1);
			cmdAbout  = new Command("About", Command.SCREEN, 0);
			cmdEdit = new Command("Edit", Command.SCREEN, 4);
			cmdSave = new Command("Save", Command.SCREEN, 0);
			fmain = new Form("Roots");

			list.addCommand(cmdView);
			list.addCommand(cmdExit);
			list.addCommand(cmdAbout);
			list.setSelectCommand(cmdView);
        	list.setCommandListener(this);
        	// Each root name from FileSystemRegistry is appended with the drive icon, so roots
        	// keeps the last one.
        	Enumeration listRoots = FileSystemRegistry.listRoots();
        	while( listRoots.hasMoreElements()) {
        		roots = (String) listRoots.nextElement();
        		list.append(roots, rootIcon);
        	}
        	Display.getDisplay(this).setCurrent(list);
	}
	/**
	 * Passing "" lists curdir unchanged, which is how Back and a finished save refresh the current
	 * directory.
	 */
	public void showdir(String filename)    {
		// Fetch a list of files if its a directory,
		// marking subdirectories with the directory icon.
		
		FileConnection fc = null;
		browser = new List(filename, Choice.IMPLICIT);
		browser.addCommand(cmdView);
		browser.addCommand(cmdBack);
		browser.addCommand(cmdExit);
		
		browser.addCommand(cmdNew);
		browser.addCommand(cmdAbout);
		try    {
        	// curdir grows before the open, so the URL and later calls share the new path; for
        	// example, "r/" plus "docs/" gives "r/docs/".
        	curdir = curdir + filename;
    		fc = (FileConnection)Connector.open("file://localhost/"+curdir);
    		Enumeration list = fc.list();
    		while(list.hasMoreElements()) {
    			String info = (String) list.nextElement();
    			if(info.endsWith(SEP))
    			{
        			browser.append(info, dirIcon);
		        } else    {
        		    browser.append(info, fileIcon);
        		}
            }

        } catch(IOException ioe)    {
        	// A folder that cannot be listed is taken off curdir again, and the error shows over the
        	// current screen.
        	curdir = curdir.substring(0, curdir.length() - filename.length());
        	Display.getDisplay(this).setCurrent(new Alert("Error", ioe.toString(), null, AlertType.ERROR));
        	return;
        } finally    {
        	// Closing in finally releases the connection after a listing or a failed one; an error
        	// on close is ignored.
        	try    {
        		if(fc != null)    {
        			fc.close();
        		}
        	} catch(IOException ioe)    {
        	}
        }
        // The select command turns a tap on an entry into cmdView.
        browser.setSelectCommand(cmdView);
        Display.getDisplay(this).setCurrent(browser);
        browser.setCommandListener(this);
	
	}
    /**
     * The file path is curdir plus the entry name. Any failure, from opening the file to reading
     * it, ends in an error alert instead of the form.
     */
    public void showfile(String filename)    {
    	try    {
    		FileConnection fc = (FileConnection)Connector.open("file://localhost/"+curdir+filename);
			InputStream is = fc.openInputStream();
			// The buffer holds the whole file. A single read may return fewer bytes, so reads go on
			// until b bytes fill it or the stream ends.
			int fsize  = (int) fc.fileSize();
			byte buffer[] = new byte[fsize];
			int b = 0, n;
			while(b < fsize && (n = is.read(buffer, b, fsize - b)) > 0)    {
				b += n;
			}
			is.close();
			fc.close();
			frmRead = new Form(filename);
			// The field holds 300 characters, or the whole file when it is longer.
			fedit = new TextField("Edit File:",null,Math.max(fsize, 300), TextField.INITIAL_CAPS_SENTENCE);
			frmRead.addCommand(cmdEdit);
			frmRead.addCommand(cmdBack);
			frmRead.addCommand(cmdExit);
			frmRead.addCommand(cmdAbout);
			frmRead.addCommand(cmdSave);
			frmRead.append(fedit);
			frmRead.setCommandListener(this);
			// An empty file gives b of 0, so the field stays empty.
			if(b>0)    {
				fedit.setString(new String(buffer, 0,b));
			}
			Display.getDisplay(this).setCurrent(frmRead);
				
    		
    	} catch(Exception e)    {
    		Display.getDisplay(this).setCurrent(new Alert("Error", e.toString(), null, AlertType.ERROR));
    	}
    
    
    }
	/**
	 * Builds the root list again on every start or resume.
	 */
	public void startApp() throws MIDletStateChangeException
	{
		getdir();
		Display.getDisplay(this).setCurrent(list);
	}
	
	
	/**
	 * The text box takes at most 300 characters; its Save command leads to saveFile through
	 * commandAction.
	 */
	public void NewDoc()   {
		doc = new TextBox("Document",null,300, TextField.INITIAL_CAPS_SENTENCE);
		doc.addCommand(cmdSave);
		doc.addCommand(cmdExit);
		doc.addCommand(cmdAbout);
		doc.setCommandListener(this);
		Display.getDisplay(this).setCurrent(doc);
	}
	
	/**
	 * Each call builds a fresh name form and a new OK command, and commandAction reads the name
	 * from fname when OK is chosen.
	 */
	public void saveFile(String fltxt)   {
		newfile = new Form("New File");
		fname = new TextField("File Name:",null,1024, TextField.INITIAL_CAPS_SENTENCE);
		newfile.append(fname);
		
		ftext = fltxt;
		newfile.append("1.Please enter a valid file name.\n");
		newfile.append("2.Make sure the file name does not already exist.\n");
		newfile.append("3.You can use common extentions like .txt, .doc, .htm etc.\n");
		cmdOk = new Command("OK", Command.SCREEN, 0);
		newfile.addCommand(cmdExit);
		newfile.addCommand(cmdOk);
		newfile.addCommand(cmdAbout);
		newfile.setCommandListener(this);
		Display.getDisplay(this).setCurrent(newfile);
		
	
	}
	/**
	 * Runs on its own thread because confirmsave does file I/O. An empty name shows the name form
	 * again.
	 */
	public void filesave(final String thename, final String fltxt)    {
		new Thread(new Runnable() {
					public void run() {
						if(thename.length() > 0)    {
							confirmsave(thename,fltxt);
						} else    {
							saveFile(fltxt);
					
						}
					}
			}).start();
			
	}
			
	/**
	 * If the name already exists, the file is closed untouched and the name form is shown again,
	 * so nothing is overwritten.
	 */
	public void confirmsave(String thename, String fltxt)    {
		try    {
			FileConnection thefile;
			thefile = (FileConnection) Connector.open("file:///"+curdir+thename);
			if(thefile.exists())   {
				thefile.close();
				saveFile(fltxt);
			} else    {
				thefile.create();
				OutputStream os = thefile.openOutputStream();
				// getBytes uses the platform's default character encoding.
				os.write(fltxt.getBytes());
				os.close();
				thefile.close();
				// showdir("") lists curdir again, so the new file shows up in the browser.
				showdir("");
			}
		} catch(Exception ioe)   {
			Display.getDisplay(this).setCurrent(new Alert("Error", ioe.toString(), null, AlertType.ERROR));
		}
	
	}
	public void pauseApp()
	{
	}
	
	public void destroyApp(boolean unc)
	{
		notifyDestroyed();
	}
	
	/**
	 * Each check below is tested on its own rather than as an else-if chain. File work starts new
	 * threads so the event thread is not held up.
	 */
	public void commandAction(final Command c, final Displayable s)
 	{
		if(c == cmdExit)    {
		destroyApp(true);
		}
		if(c == cmdBack && s != frmRead)    {
			new Thread(new Runnable() {
			
				public void run() {
					// curdir ends with "/", so two cuts drop one level. For example, "r/a/b/"
					// becomes "r/a/b" and then "r/a/". A root such as "r/" has no other "/", and Back
					// from it lists the roots again.
					if(curdir.indexOf(cSEP) < curdir.length() - 1)    {
						int lsep = curdir.lastIndexOf(cSEP);
						curdir = curdir.substring(0, lsep);
						int lsepd = curdir.lastIndexOf(cSEP);
						curdir = curdir.substring(0, lsepd+1);
						showdir("");
					} else    {
						getdir();
					
					}
				}
			}).start();
			
		}
		// Back from the file form lists curdir as is, because showfile never adds the file name to
		// curdir.
		if(s == frmRead && c == cmdBack)    {
			new Thread(new Runnable() {
				public void run() {
					showdir("");
				
				}
			}).start();
		}
		if(c == cmdNew)    {
			NewDoc();
		
		}
		// The text is trimmed, so leading and trailing whitespace is not written.
		if(s == doc && c == cmdSave)    {
			filetext = doc.getString();
			filetext = filetext.trim();
			saveFile(filetext);
		}
		if(s == frmRead && c == cmdSave)    {
			filetext = fedit.getString();
			filetext = filetext.trim();
			saveFile(filetext);
		
		}
		if(c == cmdOk)    {
			filesave(fname.getString(), ftext);
		
		}
		if(c == cmdView) {
			// The source is either the root list or the browser, and both are Lists.
			List list = (List) s;
			// An empty list has no selected entry to open.
			if(list.getSelectedIndex() < 0)    {
				return;
			}
			final String sDir = list.getString(list.getSelectedIndex()); // Selected entry
						
			// Execute in a new thread
			new Thread(new Runnable()
			{
				// implement the run method
				public void run()
				{

					// A root entry such as "r/" also ends with "/", so the first two branches both
					// list a directory. Only a name without a trailing "/" is opened as a file.
					if(sDir.equals(roots)) {
						showdir(sDir);

					} else if(sDir.endsWith(SEP)) {

						showdir(sDir);
						} else {
							showfile(sDir);

						}
					}
			}).start();

		
		}
		
		if(c== cmdAbout)   {
			showAbout();
		}

			
	}   
 /**
  * The alert closes after 2000 ms. It shows the logo, which may be null if its image failed to
  * load.
  */
 public void showAbout() {
Alert alert = new Alert("About",
	"TapNType Mobile Word Processor\n\nCopyright(c) 2010\nAcme Apps Ltd\t\n"+
	"All rights reserved\n", logo, AlertType.INFO);
alert.setTimeout(2000);
Display.getDisplay(this).setCurrent(alert);
	
 }
}
