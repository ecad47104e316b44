/*
 * Reads the game's text resources from the /bin folder into public static arrays that other code
 * reads directly. Constructing a DataLoader runs loadAll, which opens eleven resource streams and
 * fills each array in a fixed line order, so every resource file must hold exactly the line counts
 * that loop expects. readLine splits a byte stream on line feeds and passes each line to
 * decodeUtf8, which decodes it as Java modified UTF-8. Errors are printed or turned into
 * placeholder values rather than thrown, so a caller sees partly filled arrays instead of an
 * exception.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

public final class DataLoader
{
	public static String[] miniGameTitles=new String[8];
	/**
	 * Six groups of eight lines, filled row by row after the eight titles in minigame.txt.
	 */
	public static String[][] miniGameDialogs=new String[6][8];
	public static String[] girlProfiles=new String[8];
	public static String[] noteTitles=new String[30];
	public static String[] noteBodies=new String[30];
	public static String[] noteDates=new String[30];
	/**
	 * The loader never writes girlMet, girlUnlocked, eventSeen or testFlags, so they stay at
	 * Java's default false until other code sets them.
	 */
	public static boolean[] girlMet=new boolean[8];
	public static boolean[] girlUnlocked=new boolean[8];
	public static String[] meetTexts=new String[8];
	public static String[] meetConditions=new String[8];
	/**
	 * Nine entries of three lines each from tel.txt, which has no file header but one skipped line
	 * before every entry.
	 */
	public static String[][] dateDialogs=new String[9][3];
	public static String[][] appointmentOptions=new String[8][5];
	public static boolean[] eventSeen=new boolean[50];
	public static String[] storyConditions=new String[50];
	public static String[] storyTexts=new String[50];
	public static String[] afterschoolTexts=new String[8];
	public static String[] penaltyConditions=new String[9];
	public static String[] penaltyTexts=new String[9];
	public static String[][] birthdayOptions=new String[8][5];
	public static boolean[] testFlags=new boolean[27];
	public static String[] testConditions=new String[27];
	public static String[] testTexts=new String[27];
	
    /**
     * Every construction reruns loadAll and overwrites the shared static arrays, so instances hold
     * no state of their own.
     */
    public DataLoader()
    {
    	loadAll();
    }

    private static void loadAll()
    {
        try
        {
            // Class.getResourceAsStream returns null for a missing resource; readLine then catches
            // the resulting exception and returns "x" for every line asked of that stream.
            InputStream eventStream = "".getClass().getResourceAsStream("/bin/event.txt");
            InputStream minigameStream = "".getClass().getResourceAsStream("/bin/minigame.txt");
            InputStream girlInfoStream = "".getClass().getResourceAsStream("/bin/girlInfo.txt");
            InputStream noteStream = "".getClass().getResourceAsStream("/bin/note.txt");
            InputStream girlEnterStream = "".getClass().getResourceAsStream("/bin/girlEnter.txt");
            InputStream telStream = "".getClass().getResourceAsStream("/bin/tel.txt");
            InputStream appointmentStream = "".getClass().getResourceAsStream("/bin/appointment.txt");
            InputStream afterschoolStream = "".getClass().getResourceAsStream("/bin/afterschool.txt");
            InputStream feiwenStream = "".getClass().getResourceAsStream("/bin/feiwen.txt");
            InputStream birthdayStream = "".getClass().getResourceAsStream("/bin/Birthday.txt");
            InputStream testStream = "".getClass().getResourceAsStream("/bin/test.txt");
            
            // Most files start with one header line that is read and discarded; tel.txt,
            // appointment.txt and Birthday.txt instead skip one line before each block.
            readLine(minigameStream);

            for (int i = 0; i < miniGameTitles.length; i++)
            	miniGameTitles[i] = readLine(minigameStream);
            
            for (int i = 0; i < miniGameDialogs.length; i++)
            {
            	for (int j = 0; j < miniGameDialogs[i].length; j++)
            	{
            		miniGameDialogs[i][j] = readLine(minigameStream);
            	}
            }
            
            readLine(girlInfoStream);

            for(int i=0;i<girlProfiles.length;i++)
            	girlProfiles[i]=readLine(girlInfoStream);
            
            readLine(noteStream);

            for (int i = 0; i < noteBodies.length; i++)
            {
            	noteTitles[i] = readLine(noteStream);
            	noteBodies[i] = readLine(noteStream);
            	noteDates[i] = readLine(noteStream);
            }
            
            readLine(girlEnterStream);

            for(int i=0;i<meetTexts.length;i++){
            	meetTexts[i]=readLine(girlEnterStream);
            	meetConditions[i]=readLine(girlEnterStream);
            }
            
            for(int i=0;i<dateDialogs.length;i++)
            {
            	readLine(telStream);
            	dateDialogs[i][0]=readLine(telStream);
            	dateDialogs[i][1]=readLine(telStream);
            	dateDialogs[i][2]=readLine(telStream);
            }
            
            for(int i=0;i<appointmentOptions.length;i++)
            {
            	readLine(appointmentStream);
            	// The inner bound uses row 0's length, which is five for every row of this array.
            	for(int j=0;j<appointmentOptions[0].length;j++)
            	{
            		appointmentOptions[i][j]=readLine(appointmentStream);
            	}
            }
            
            readLine(eventStream);
            
            for (int i=0;i<storyConditions.length;i++)
            {
            	storyConditions[i] =readLine(eventStream);
            	storyTexts[i] = readLine(eventStream);
            }
            
            readLine(afterschoolStream);

            for (int i=0;i<afterschoolTexts.length;i++)
            {
            	// Each afterschool entry spans two lines, and only the second is kept.
            	readLine(afterschoolStream);
            	afterschoolTexts[i] = readLine(afterschoolStream);
            }
            
            readLine(feiwenStream);

            for (int i = 0; i < penaltyConditions.length; i++)
            {
            	penaltyConditions[i] = readLine(feiwenStream);
            	penaltyTexts[i] = readLine(feiwenStream);
            }
            
            for(int i=0;i<birthdayOptions.length;i++)
            {
            	readLine(birthdayStream);
            	for(int j=0;j<birthdayOptions[i].length;j++)
            	{
            		birthdayOptions[i][j]=readLine(birthdayStream);
            	}
            }
            
            readLine(testStream);
            
            for (int i=0;i<testTexts.length;i++)
            {
            	testConditions[i]=readLine(testStream);
            	testTexts[i]=readLine(testStream);
            }
           	
            eventStream.close();
            minigameStream.close();
            girlInfoStream.close();
            noteStream.close();
            girlEnterStream.close();
            telStream.close();
            appointmentStream.close();
            afterschoolStream.close();
            feiwenStream.close();
            birthdayStream.close();
            testStream.close();
        }
        catch (Exception e)
        {
            // Failures are only printed; the arrays keep whatever was filled before the failing
            // step.
            System.out.println("erro is " + e);
        }
    }

    /**
     * Reads bytes up to the next line feed (10) and drops carriage returns (13), so both LF and
     * CRLF files split the same way. It returns null only when the stream is already at its end
     * with no bytes collected, an empty string for a blank line, and "x" when reading throws.
     */
    private static String readLine(InputStream is)
    {
        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int ch=0;
            while((ch = is.read())!=-1)
            {
            	if(ch==10)
            		break;
            	else if(ch==13)
            		continue;
            	 baos.write(ch);
            }
            byte[] bytes = baos.toByteArray();
            baos.close();
            // A last line with no trailing line feed still returns its text, because the length
            // check comes before the end-of-stream test.
            return (bytes.length>0? decodeUtf8(bytes):(ch==-1? null:""));           	
        }
        catch (Exception e)
        {
            return "x";
        }
    }

    private static String decodeUtf8(byte[] bytes)
    {
        if(bytes==null)
            return null;

        try
        {
            int len = bytes.length;
            // readUTF expects a two-byte big-endian length before the data, so one is prepended;
            // 300 bytes give the prefix 0x01, 0x2C.
            byte[] byUtf8 = new byte[len+2];
            byUtf8[0] = (byte)(len>>>8);
            byUtf8[1] = (byte)len;
            System.arraycopy(bytes, 0, byUtf8, 2, len);
            ByteArrayInputStream bais = new ByteArrayInputStream(byUtf8);
            DataInputStream dis = new DataInputStream(bais);
            
            return dis.readUTF();
        }
        catch(Exception e)
        {
            // Malformed bytes, including four-byte UTF-8 sequences that modified UTF-8 does not
            // accept, make readUTF throw; the message is printed and null is returned for that
            // line.
            System.out.println(e+ " Bad UTF8 string");
        }
        return null;
    }

}
