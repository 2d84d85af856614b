/*
 * Looks up this phone's terminal id in a semicolon-separated file by matching the device brand and
 * model against each row. The id is passed as the phone model when the embedded library is
 * initialised.
 */
package com.ralnono.lbs.location.embedded;

import android.os.Build;

import com.ralnono.lbs.common.utils.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

    /**
     * This class containing method to read terminals.csv file
     */
public class TerminalsReader {

    /**
     * Get phone model ID
     * @param file the file to parse
     * @return the terminal ID
     */
    public static int findTerminalId(String file) {
        FileInputStream fis = null;

        // Stays 0 when the file is absent, no row matches, or reading or parsing fails, so 0 is
        // the "unknown terminal" result.
        int terminalId = 0;

        try {
            File f = new File(file);

            if(!f.exists()) {
                return terminalId;
            }

            fis = new FileInputStream(f);

            BufferedReader buffreader = null;

            boolean parsed = false;
            String line;
            try {
                buffreader = new BufferedReader(new InputStreamReader(fis), 8192);

                // Reading stops at the first matching row, so for duplicate brand and model rows
                // the earliest one wins.
                while (!parsed && (line = buffreader.readLine()) != null)
                {
                    // Lines shorter than five characters are skipped, which drops blank lines.
                    if(line.length()>=5)
                    {
                        // line is like ID;BRAND;MODEL;...
                        String[] parameters = line.split(";");

                        if(parameters.length >= 3) {
                            String phoneBrand = parameters[1].trim();
                            String phoneModel = parameters[2].trim();

                            // Matching ignores case, so a row "12;samsung;sm-g900f" matches BRAND
                            // "Samsung" with MODEL "SM-G900F" and yields 12.
                            if(Build.BRAND.equalsIgnoreCase(phoneBrand) && Build.MODEL.equalsIgnoreCase(phoneModel)) {
                                // A non-numeric id throws NumberFormatException, which the catch
                                // below logs, leaving the result at 0.
                                terminalId = Integer.parseInt(parameters[0]);
                                parsed = true;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Log.d("LocInit", "Exception while parsing terminals", e);
            } finally {
                if(buffreader != null) {
                    buffreader.close();
                }
            }
        } catch (FileNotFoundException e1) {
            Log.d("Embedded", "Could not find Terminals file", e1);
        } catch (IOException e) {
            Log.d("Embedded", "Could not close Terminals file", e);
        } finally {
            try {
                if(fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return terminalId;
    }

}
