package com.ralnono.lbs.itinerary;

/**
 * This class contains the ItineraryError codes and their describing.
 */
public class ItineraryError
{
    // Itinerary error codes.
    /** Error code when no error */
    public static final int		NO_ERROR_CODE                                    = 0;
    /** Error code when the destination point is unreachable */
    public static final int		ERROR_UNREACHABLE_DESTINATION_POINT_CODE         = 1;
    /** Error code when it is unable to attach the start point to the path */
    public static final int		ERROR_UNABLE_TO_ATTACH_START_POINT_CODE          = 2;
    /** Error code when it is unable to attach the destination point to the path */
    public static final int		ERROR_UNABLE_TO_ATTACH_DESTINATION_POINT_CODE    = 3;
    /** Error code when it is unable to generate the path - still attached waypoints */
    public static final int		ERROR_TO_GENERATE_PATH_CODE                      = 4;
    /** Error code when it is unable to generate the instructions */
    public static final int		ERROR_TO_GENERATE_INSTRUCTION_CODE               = 5;
    /** Error code when it is unable to attach the point to the path */
    public static final int		ERROR_UNABLE_TO_ATTACH_POINT_TO_GRAPH_CODE       = 6;
    /** Error code for undefined error */
    public static final int		ERROR_UNDEFINED_CODE                             = 255;

    // Itinerary errors in String format.
    /** Error when no error */
    public static final String	NO_ERROR                                         = "";
    /** Error when the destination point is unreachable */
    public static final String	ERROR_UNREACHABLE_DESTINATION_POINT              = "";
    /** Error when it is unable to attach the start point to the path */
    public static final String	ERROR_UNABLE_TO_ATTACH_START_POINT               = "";
    /** Error when it is unable to attach the destination point to the path */
    public static final String	ERROR_UNABLE_TO_ATTACH_DESTINATION_POINT         = "";
    /** Error when it is unable to generate the path - still attached waypoints */
    public static final String	ERROR_TO_GENERATE_PATH                           = "";
    /** Error when it is unable to generate the instructions */
    public static final String	ERROR_TO_GENERATE_INSTRUCTION                    = "";
    /** Error when it is unable to attach the point to the path */
    public static final String	ERROR_UNABLE_TO_ATTACH_POINT_TO_GRAPH            = "";
    /** Error for undefined error */
    public static final String	ERROR_UNDEFINED                                  = "";

    // METHODS
    /**
     * Retrieve the error string describing a known cause from its error code.
     *
     * @param aErrorCode The error code retrieved from the methods.
     * @return the error string, or an empty string if the code is not known
     */
    public static String getError(int aErrorCode)
    {
        String details = "";

        switch (aErrorCode)
        {
            case NO_ERROR_CODE:
                details = NO_ERROR;
                break;

            case ERROR_UNREACHABLE_DESTINATION_POINT_CODE:
                details = ERROR_UNREACHABLE_DESTINATION_POINT;
                break;

            case ERROR_UNABLE_TO_ATTACH_START_POINT_CODE:
                details = ERROR_UNABLE_TO_ATTACH_START_POINT;
                break;

            case ERROR_UNABLE_TO_ATTACH_DESTINATION_POINT_CODE:
                details = ERROR_UNABLE_TO_ATTACH_DESTINATION_POINT;
                break;

            case ERROR_TO_GENERATE_PATH_CODE:
                details = ERROR_TO_GENERATE_PATH;
                break;

            case ERROR_TO_GENERATE_INSTRUCTION_CODE:
                details = ERROR_TO_GENERATE_INSTRUCTION;
                break;

            case ERROR_UNABLE_TO_ATTACH_POINT_TO_GRAPH_CODE:
                details = ERROR_UNABLE_TO_ATTACH_POINT_TO_GRAPH;
                break;

            case ERROR_UNDEFINED_CODE:
            default:
                break;
        }

        return details;
    }
}
