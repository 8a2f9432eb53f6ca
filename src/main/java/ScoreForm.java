/*
 * A form that opens a score session, starts a thread that calls Config.tick every half second, and
 * reacts to the session's callbacks. When the session reports status 0, it either submits the
 * player's details or requests the score list, depending on the game type given to the
 * constructor. Received score records are parsed into the shared ten-row table m_sScoreTable. The
 * latest event, result and request numbers are kept in static fields. In these fields 203 marks a
 * failure, set by error messages, a failed submission or an exception in the tick loop.
 */
import javax.microedition.lcdui.Form;

public final class ScoreForm extends Form implements Runnable {
    private final Main main;
    public Session session;
    private long timeout = 10;
    /**
     * Column numbers passed to submitScores.
     */
    private byte[] columnsRequested = new byte[]{
            1, 2,3};
    /**
     * Passed to submitScores: sendInfo puts the player's name in index 0 and a fixed string in
     * index 1.
     */
    public  static String[]info = {"info1", "info2"};

    /**
     * run loops only while this field is non-null, so disposeSession stops the thread by clearing
     * it.
     */
    public Thread tickThread = new Thread(this);

    /**
     * Tells onResult what a result belongs to: 2 after sendInfo, while 1 makes onResult ignore the
     * result.
     */
    public int substageTag;
    public static int iGameType = 0;

    public static int iLatestNeutronEvent=-1;
    public static int iLatestStatus=-1;
    /**
     * Ten rows of rank, name and score, rebuilt by updateScores.
     */
    public static String [][] m_sScoreTable = new String[10][3];
    public static int iLatestNeutronResult =-1;
    public static int frame =-1;

    public ScoreForm(int gameTypeRequested) {
        super("Shadow Demo");
        main = Main.midlet;
        // The static fields are reset so values from an earlier form do not carry over.
        iLatestNeutronEvent=-1;
        iLatestNeutronResult=-1;
        iLatestStatus=-1;
        frame=-1;
        iGameType=gameTypeRequested;

        //set polling information
        Config.defaultPollFrequency=15000;
        Config.requestTimeout=5000;

        //initialize connection
        session=new Session(main,"cns2://a=demo_game;b=None-UK;","YOUR_APP_KEY",this);

        if(session==null)
            throw new IllegalStateException("no neutron session created - check setup");

        tickThread.start();


        setLanguage();
    }

    private void setLanguage() {
        session.setLanguage("en-"); //change to language of choice
    }

    public final void pollSession() {
        // Polls only while the last reported event was 0.
        if (iLatestNeutronEvent== 0) session.poll();
    }

    public final void disposeSession() {
        // The connection is released before the references are dropped; clearing tickThread also
        // ends the run loop.
        Config.release(true); //tidy up server connection
        session=null;
        tickThread=null;
        System.gc();
    }

    private void sendInfo() {
        substageTag=2;

        //placeholder to store
        info[0]= "Mr Sample";
        // The defaults stay when there is no profile name or Settings.timeout is zero.
        if(Profile.playerName!=null)
        	info[0] = Profile.playerName;
        timeout = 10;
        if(Settings.timeout!=0)
        	timeout=Settings.timeout;
        info[1]="info_2";
        session.scoreUrl = "hts://demo_game-Scores";
        session.submitScores(timeout, columnsRequested, (byte) 3, info, "{cs0}$${cs1}");
    }

    private void requestScores(String actorNr) {
        session.scoreUrl = "hts://demo_game-Scores";

        // A null actor number asks for the general list; otherwise the request is tied to that
        // actor.
        if (actorNr==null)
            session.sendRequest(1, 10, "{i}$${p,2}.{cs0} ({s})", "o", null);
        else{
            session.sendRequest(actorNr, -2, 10, "{i}$${p,2}.{cs0} ({s})", "o", null);
        }

    }

    public final void onStatus(int eventNr) {
        switch(eventNr) {

            case 0:
                // Game type 0 submits scores, type 1 fetches the list, and other types do nothing.
                if(iGameType==0) {
                    sendInfo();
                } else if (iGameType==1) {
                    requestScores(null);
                }
                break;
            case 202:
                // Event 202 shows a hint only if the session never connected.
                if(session.everConnected)
                    break;
                append("\nYou never had a successful connection - "+
                        "check phone settings.");
                break;

            default:
                break;
        }
        // Recorded after handling, so pollSession sees the new event only once the handler has
        // run.
        iLatestNeutronEvent=eventNr;
    }

    public final void updateScores(int requestNr, String[] accumulatedScoreRecords) {
        iLatestStatus=requestNr;
        switch (requestNr){
            case 0:
            case 68:
            case 114: {
                // Every row is reset first, so rows without a record show their rank and dashes.
                for(int i=0;i< m_sScoreTable.length;i++) {
                    m_sScoreTable[i][0]= (i+1)+".";
                    m_sScoreTable[i][1]="-";
                    m_sScoreTable[i][2]="-";
                }
                if (accumulatedScoreRecords != null) {
                    for (int i=0; i<m_sScoreTable.length; i++) {
                        // Records come in pairs and only the second of each pair is read; at most
                        // ten pairs are used.
                        if (i<accumulatedScoreRecords.length / 2) {
                            int j=0;
                            while(accumulatedScoreRecords[i*2+1].length()>j&&accumulatedScoreRecords[i*2+1].charAt(j)!='(')
                                j++;

                            // The name runs from index 3 to one character before the first '(',
                            // and the score lies between that '(' and the last character. Example:
                            // "01.Bob (250)" has '(' at 7, giving "Bob" and "250". A record
                            // without '(' makes the second substring throw
                            // StringIndexOutOfBoundsException.
                            m_sScoreTable[i][1]=accumulatedScoreRecords[i * 2 + 1].substring(3, j - 1);
                            m_sScoreTable[i][2]=accumulatedScoreRecords[i*2+1].substring(j+1,accumulatedScoreRecords[i*2+1].length()-1);
                        }
                    }
                }
                break;
            }
            case 101:
                break;

            default:
                break;
        }
    }

    public final void onResult(int iResultNr) {
        iLatestNeutronResult =iResultNr;


        if (substageTag==1){
            return;
        }
        // After a submission the tag is cleared, and any non-zero result is replaced by the
        // failure code 203.
        if (substageTag==2) {
            substageTag=0;

            if (iResultNr!= 0) {
                iLatestNeutronResult=203;
                return;
            }
        }
    }

    public final void setFrame(int input){
        frame=input;
    }

    public final void onMessage(String eventMessage) {
        // A message starting with an HTTP response code or an IOException marks all three status
        // fields as failed.
        if (eventMessage.startsWith(">> HTTP-ResponseCode")) {
            //fail-safe
            iLatestNeutronEvent=203;
            iLatestNeutronResult=203;
            iLatestStatus=203;
        } else if (eventMessage.startsWith("<> IOException")) {
            //fail-safe
            iLatestNeutronEvent=203;
            iLatestNeutronResult=203;
            iLatestStatus=203;
        }
    }

    /**
     * Exits once tickThread is cleared. Any exception, including an interrupted sleep, marks all
     * three fields as failed and disposes the session.
     */
    public final void run() {
        try{
            while(tickThread!=null) {
                if(!Main.stopped){
                    Config.tick();
                    Thread.sleep(500L);
                }
            }
        } catch (Exception ex) {
            //fail-safe
            iLatestNeutronEvent=203;
            iLatestNeutronResult=203;
            iLatestStatus=203;
            disposeSession();
        }
    }


}
