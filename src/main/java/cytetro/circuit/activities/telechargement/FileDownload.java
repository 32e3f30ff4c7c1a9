/*
 * Immutable holder for one download request. The constructor takes six strings in a fixed order:
 * id, url, file name, folder path, then the two callback names. Each getter returns its field as
 * given, with no check for null or empty values. Because all six are strings, swapped arguments
 * still compile.
 */
package cytetro.circuit.activities.telechargement;

public class FileDownload {

    private String id;
    private String url;
    private String fileName;
    private String folderPath;
    private String callbackChange;
    private String callbackEnd;

    public FileDownload( String id, String url, String fileName, String folderPath, String callbackChange, String callbackEnd ){
        this.id = id;
        this.url = url;
        this.fileName = fileName;
        this.folderPath = folderPath;
        this.callbackChange = callbackChange;
        this.callbackEnd = callbackEnd;
    }

    public String getId(){
        return id;
    }

    public String getUrl(){
        return url;
    }

    public String getFileName(){
        return fileName;
    }

    public String getFolderPath(){
        return folderPath;
    }

    public String getCallbackChange(){
        return callbackChange;
    }

    public String getCallbackEnd(){
        return callbackEnd;
    }
}
