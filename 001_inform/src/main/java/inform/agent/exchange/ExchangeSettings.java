/*
 * Holds the options of one exchange run: three enums that map stored integer codes to modes, the
 * list of databases to process, the correspondence rows and several flags. Each enum's create
 * scans its constants and falls back to its none value for an unknown code. logAndCheckSettings
 * rejects the replace modes and any audit mode other than datAudit, then writes a one-line summary
 * of the accepted options to Core.logger.
 */
package inform.agent.exchange;

import inform.adt.InformException;
import inform.agent.Core;

import java.util.ArrayList;

/**
 * Класс настроек обмена
 */
public class ExchangeSettings
{
    public enum ImportConstantsAction 
    {
        icaNone(0), icaMerge(1), icaReplace(2);
        
        private final int v;
        
        private ImportConstantsAction(int v)
        {
            this.v = v;
        }
        
        public int value()
        {
            return v;
        }
        
        /**
         * Example: create(2) gives icaReplace and create(7) gives icaNone, so an unknown stored
         * code turns constants import off.
         */
        public static ImportConstantsAction create (int value)
        {
            for (ImportConstantsAction x : ImportConstantsAction.values())
                if (x.v == value)
                    return x;
            return ImportConstantsAction.icaNone;
        }
    };
    
    public enum DataImportType 
    {
        itNone(0), itRefresh(1), itReplace(2); 
        
        private final int v;
        
        private DataImportType(int v)
        {
            this.v = v;
        }
        
        public int value()
        {
            return v;
        }
        
        public static DataImportType create (int value)
        {
            for (DataImportType x : DataImportType.values())
                if (x.v == value)
                    return x;
            return DataImportType.itNone;
        }
    };    
    
    public enum DataAuditType
    {
        datNone(0), datAudit(1), datNoAudit(2); 
        
        private final int v;
        
        private DataAuditType(int v)
        {
            this.v = v;
        }
        
        public int value()
        {
            return v;
        }
        
        public static DataAuditType create (int value)
        {
            for (DataAuditType x : DataAuditType.values())
                if (x.v == value)
                    return x;
            return DataAuditType.datNone;
        }
    }

   
    /**
     * Inner class, so each instance needs an enclosing settings object; callers get one from
     * createExportDatabaseInfo.
     */
    public class ExportDatabaseInfo
    {
        double nodeId;
        String text;
        boolean enabled;
    }    
     
    public ExchangeSettings()
    {
        dataImportAction = DataImportType.itNone;
        // datAudit is the default because logAndCheckSettings refuses any other audit mode; the
        // other defaults pass its checks as well.
        dataAuditAction = DataAuditType.datAudit;
        databasesToProcess = new ArrayList<ExportDatabaseInfo>();
        importMoveNodes = true;
        importOnlyData = false;
        importConstantsAction = ImportConstantsAction.icaNone;
        importDBsCorrespondence = new ArrayList<DSCorLine>();
        jsSkipConflictNodes = false;
    } 
    
    /**
     * Inner class created through createDSCorLine; each row holds file-side node fields next to
     * the matching phenixNode fields.
     */
    public class DSCorLine
    {
        double fileNodeId;
        String fileNodeName;
        String fileNodeFullName;
        String entryName;
        double phenixNodeId;
        String phenixNodeName;
        String phenixNodeFullName;
        byte [] phenixNodeContent;
        boolean upLoaded;
        boolean enabled;

        /**
         * Only the two ids are set; the strings and the content array start null and both flags
         * start false.
         */
        DSCorLine()
        {
            fileNodeId = 0;
            phenixNodeId = 0;
        }
    }

    public DSCorLine createDSCorLine()
    {
        return new DSCorLine();
    }
    

    public ExportDatabaseInfo createExportDatabaseInfo()
    {
        return new ExportDatabaseInfo();
    }
    
    /**
     * These three are final, so every settings object reports an empty comment, whole-tree
     * exchange and no node replacement.
     */
    public final String fileComment = "";
    public final boolean wholeTreeExchange = true;
    public final boolean importReplaceNode = false;
    public DataImportType dataImportAction;
    public DataAuditType dataAuditAction;
    public ArrayList<ExportDatabaseInfo> databasesToProcess;
    public boolean importMoveNodes;
    public boolean importOnlyData;
    public ImportConstantsAction importConstantsAction;
    public ArrayList<DSCorLine> importDBsCorrespondence;
    public boolean jsSkipConflictNodes = false;
    public boolean detailedAudit = false;
    
    /**
     * Throws InformException on the first forbidden option, checking data import, then constants,
     * then audit, so nothing is logged for a rejected configuration.
     */
    public void logAndCheckSettings(){
        
        if(dataImportAction == DataImportType.itReplace){
            throw new InformException("Замещение при импорте данных запрещено.");
        }
        if(importConstantsAction == ImportConstantsAction.icaReplace){
            throw new InformException("Замещение констант при импорте запрещено.");
        }
        if(dataAuditAction != DataAuditType.datAudit){
            throw new InformException("Не настроена регистрация данных в журналах аудита.");
        }
        
        String settingsLog = new String();
        settingsLog = "Импортирование данных: ";
        // Only itRefresh and icaMerge print a mode; itNone and icaNone print the no answer, since
        // the replace values were already rejected above.
        if(dataImportAction == DataImportType.itRefresh){
            settingsLog += "обновление";
        } else{
            settingsLog += "нет";      
        }
        settingsLog += ", импортирование констант: ";
        if(importConstantsAction == ImportConstantsAction.icaMerge){
            settingsLog += "слияние";
        } else{
            settingsLog += "нет";
        }
        settingsLog += ", импортируются только данные: " + (importOnlyData?"да":"нет");
        settingsLog += ", перемещать существующие узлы: " + (importMoveNodes?"да":"нет");
        
        Core.logger.info(settingsLog);
    }
    
}
