/*
 * Gathers the numeric codes the camera layer sends and compares against, as compile-time Int
 * constants in nested objects. The groups are product tags, PTP operations, responses, datatypes,
 * object formats, events, device properties and object properties, plus vendor operations and
 * properties under Vendor. Nothing here holds state or behaviour, and values are referenced by
 * path, such as PtpConstants.Response.OK. Each group is its own code space, so equal numbers in
 * different groups are unrelated; for example, Datatype.STRING and Event.CANCEL_TRANSACTION are
 * both 0x4001. PtpCommands writes its operation codes as literals rather than through Operation,
 * so the two must be kept matching by hand.
 */
package com.torvotra.instantprint.data.camera.core

object PtpConstants {
    // Product types
    object Product {
        /**
         * Product values are small sequential tags from 0 to 6. They do not fall in any of the PTP
         * code ranges used below.
         */
        const val UNKNOWN = 0x00
        const val CANON = 0x01
        const val NIKON = 0x02
        const val SONY = 0x03
        const val FUJI = 0x04
        const val PENTAX = 0x05
        const val PANASONIC = 0x06
    }
    
    // Operation codes
    object Operation {
        /**
         * Standard operations lie in 0x1000–0x1FFF. Codes whose top nibble is 9, such as
         * GET_OBJECT_PROP_VALUE 0x9803 and the Vendor operations, are extension codes.
         */
        const val UNDEFINED = 0x1000
        const val GET_DEVICE_INFO = 0x1001
        const val OPEN_SESSION = 0x1002
        const val CLOSE_SESSION = 0x1003
        const val GET_STORAGE_IDS = 0x1004
        const val GET_STORAGE_INFO = 0x1005
        const val GET_NUM_OBJECTS = 0x1006
        const val GET_OBJECT_HANDLES = 0x1007
        const val GET_OBJECT_INFO = 0x1008
        const val GET_OBJECT = 0x1009
        const val GET_THUMB = 0x100A
        const val DELETE_OBJECT = 0x100B
        const val SEND_OBJECT_INFO = 0x100C
        const val SEND_OBJECT = 0x100D
        const val INITIATE_CAPTURE = 0x100E
        const val FORMAT_STORE = 0x100F
        const val RESET_DEVICE = 0x1010
        const val SELF_TEST = 0x1011
        const val SET_OBJECT_PROTECTION = 0x1012
        const val POWER_DOWN = 0x1013
        const val GET_DEVICE_PROP_DESC = 0x1014
        const val GET_DEVICE_PROP_VALUE = 0x1015
        const val SET_DEVICE_PROP_VALUE = 0x1016
        const val RESET_DEVICE_PROP_VALUE = 0x1017
        const val TERMINATE_OPEN_CAPTURE = 0x1018
        const val GET_PARTIAL_OBJECT = 0x101B
        const val INITIATE_OPEN_CAPTURE_STD = 0x101C
        const val GET_ALL_STORAGE_INFO_ALT = 0x101C
        const val GET_OBJECT_PROP_VALUE = 0x9803
        const val GET_OBJECT_PROP_LIST = 0x9805
        const val MOVE_OBJECT = 0x1019
        const val COPY_OBJECT = 0x101A
    }
    
    // Response codes
    object Response {
        /**
         * OK 0x2001 is the only success value in this group. A check like code != OK therefore
         * treats every other value as failure, including DEVICE_BUSY 0x2019, unless it is handled
         * separately.
         */
        const val OK = 0x2001
        const val GENERAL_ERROR = 0x2002
        const val SESSION_NOT_OPEN = 0x2003
        const val INVALID_TRANSACTION_ID = 0x2004
        const val OPERATION_NOT_SUPPORTED = 0x2005
        const val PARAMETER_NOT_SUPPORTED = 0x2006
        const val INCOMPLETE_TRANSFER = 0x2007
        const val INVALID_STORAGE_ID = 0x2008
        const val INVALID_OBJECT_HANDLE = 0x2009
        const val DEVICE_PROP_NOT_SUPPORTED = 0x200A
        const val INVALID_OBJECT_FORMAT = 0x200B
        const val STORE_FULL = 0x200C
        const val OBJECT_WRITE_PROTECTED = 0x200D
        const val STORE_READ_ONLY = 0x200E
        const val ACCESS_DENIED = 0x200F
        const val NO_THUMBNAIL = 0x2010
        const val SELF_TEST_FAILED = 0x2011
        /**
         * Values such as 0x2012, 0x2014 and 0x2016 have no name here, so a lookup by value finds
         * nothing for them.
         */
        const val STORE_NOT_AVAILABLE = 0x2013
        const val NO_VALID_OBJECT_INFO = 0x2015
        const val UNKNOWN_VENDOR_CODE = 0x2017
        const val CAPTURE_ALREADY_TERMINATED = 0x2018
        const val DEVICE_BUSY = 0x2019
        const val INVALID_PARENT_OBJECT = 0x201A
        const val INVALID_DEVICE_PROP_VALUE = 0x201C
        const val INVALID_PARAMETER = 0x201D
        const val SESSION_ALREADY_OPEN = 0x201E
        const val TRANSACTION_CANCELLED = 0x201F
        const val CANON_NO_DATA = 0xA102  // Canon specific
        /**
         * As Kotlin Int, 0xA003 is the positive 40963. It matches a response code read as an
         * unsigned 16-bit value, but not one read into a signed Short, where the same bits are
         * -24573.
         */
        const val NIKON_ACCESS_DENIED = 0xA003
    }
    
    // Datatype codes
    object Datatype {
        /**
         * Scalar codes 0x0001–0x000A double in width every two codes: INT8 takes 1 byte, INT16 2,
         * INT32 4, INT64 8 and INT128 16. Each array code is its scalar code plus 0x0A; for
         * example, INT32 0x0005 becomes INT32_ARRAY 0x000F. In PTP, arrays begin with a UINT32
         * element count.
         */
        const val UNDEFINED = 0x0000
        const val INT8 = 0x0001
        const val UINT8 = 0x0002
        const val INT16 = 0x0003
        const val UINT16 = 0x0004
        const val INT32 = 0x0005
        const val UINT32 = 0x0006
        const val INT64 = 0x0007
        const val UINT64 = 0x0008
        const val INT128 = 0x0009
        const val UINT128 = 0x000A
        const val INT8_ARRAY = 0x000B
        const val UINT8_ARRAY = 0x000C
        const val INT16_ARRAY = 0x000D
        const val UINT16_ARRAY = 0x000E
        const val INT32_ARRAY = 0x000F
        const val UINT32_ARRAY = 0x0010
        const val INT64_ARRAY = 0x0011
        const val UINT64_ARRAY = 0x0012
        const val STRING = 0x4001
        const val DATE = 0x4002
        /**
         * A 16.16 value keeps the integer part in the high 16 bits and the fraction in the low 16
         * bits. For example, 0x00018000 is 1 + 0x8000/65536 = 1.5.
         */
        const val FIXED16_16 = 0x4003  // 16.16 fixed point
        const val FIXED32_32 = 0x4004  // 32.32 fixed point
    }
    
    // Object format codes
    object ObjectFormat {
        const val UNDEFINED = 0x3000
        /**
         * An object of this format acts as a folder. Its handle is what goes into the parent
         * argument of PtpCommands.getObjectHandles to list its children.
         */
        const val ASSOCIATION = 0x3001 // Directory
        const val SCRIPT = 0x3002
        const val EXECUTABLE = 0x3003
        const val TEXT = 0x3004
        const val HTML = 0x3005
        const val DPOF = 0x3006
        const val WAV = 0x3008
        const val MP3 = 0x3009
        const val AVI = 0x300A
        const val MPEG = 0x300B
        const val ASF = 0x300C
        const val JPEG = 0x3801
        const val PNG = 0x380B
        /**
         * Image formats share the high byte 0x38, so (format and 0xFF00) == 0x3800 matches JPEG
         * 0x3801 and PNG 0x380B alike.
         */
        const val UNDEFINED_IMAGE = 0x3800
    }
    
    // Event codes
    object Event {
        /**
         * Standard events lie in 0x4001–0x400D, and the vendor events below use 0xC1xx and 0xC2xx.
         * Entries are not kept in numeric order, since CAPTURE_COMPLETE 0x400D comes before
         * DEVICE_PROP_DESC_CHANGED 0x400A.
         */
        const val CANCEL_TRANSACTION = 0x4001
        const val OBJECT_ADDED = 0x4002
        const val OBJECT_REMOVED = 0x4003
        const val STORE_ADDED = 0x4004
        const val STORE_REMOVED = 0x4005
        const val DEVICE_PROP_CHANGED = 0x4006
        const val OBJECT_INFO_CHANGED = 0x4007
        const val DEVICE_INFO_CHANGED = 0x4008
        const val REQUEST_OBJECT_TRANSFER = 0x4009
        const val CAPTURE_COMPLETE = 0x400D
        const val DEVICE_PROP_DESC_CHANGED = 0x400A
        
        // Nikon-specific events
        const val NIKON_OBJECT_ADDED_IN_SDRAM = 0xC101
        
        // Sony-specific events
        const val SONY_SDIE_OBJECT_ADDED = 0xC201
        /**
         * Among the events named here, the NIKON_ code is 0xC1xx and the SONY_ codes are 0xC2xx.
         * Their second byte alone therefore separates the two groups.
         */
        const val SONY_SDIE_CAPTURED = 0xC206
    }
    
    // Common device properties
    object DeviceProperty {
        /**
         * These codes are the property argument of PtpCommands.getDevicePropDesc,
         * getDevicePropValue, setDevicePropValue and resetDevicePropValue. The list is not sorted:
         * EXPOSURE_TIME 0x500D follows EXPOSURE_PROGRAM_MODE 0x500E.
         */
        const val BATTERY_LEVEL = 0x5001
        const val FUNCTIONAL_MODE = 0x5002
        const val IMAGE_SIZE = 0x5003
        const val COMPRESSION_SETTING = 0x5004
        const val WHITE_BALANCE = 0x5005
        const val F_NUMBER = 0x5007
        const val FOCAL_LENGTH = 0x5008
        const val FOCUS_MODE = 0x500A
        const val EXPOSURE_PROGRAM_MODE = 0x500E
        const val EXPOSURE_TIME = 0x500D
        const val EXPOSURE_BIAS_COMPENSATION = 0x5010
        const val DATETIME = 0x5011
        const val ARTIST = 0x501A
        const val COPYRIGHT_INFO = 0x501B
        const val COLOR_SPACE = 0x501C
        const val STILL_CAPTURE_MODE = 0x5013
    }
    
    // Object property codes
    object ObjectProperty {
        /**
         * These 0xDCxx codes are the second parameter of PtpCommands.getObjectPropValue, after the
         * handle. For example, getObjectPropValue(h, OBJECT_SIZE) requests property 0xDC04 of
         * object h.
         */
        const val STORAGE_ID = 0xDC01
        const val OBJECT_FORMAT = 0xDC02
        const val PROTECTION_STATUS = 0xDC03
        const val OBJECT_SIZE = 0xDC04
        const val ASSOCIATION_TYPE = 0xDC05
        const val NAME = 0xDC44
        const val DATE_CREATED = 0xDC08
        const val DATE_MODIFIED = 0xDC09
        const val PARENT_OBJECT = 0xDC0B
        const val SEQUENCE_NUMBER = 0xDC07
        
        // Sony-specific properties
        const val USER_RATING = 0xDC8A
        const val SONY_PROTECTION = 0xDC89
        const val SONY_RATING = 0xDC8A  // Alias
    }
    
    // Manufacturer-specific constants
    object Vendor {
        // Canon
        object Canon {
            /**
             * These vendor codes go into a command's operation field. GET_PARTIAL_OBJECT_EX 0x9107
             * is the value PtpCommands.canonGetPartialObject writes as a literal. Most of the
             * group lies in 0x91xx, while SET_REMOTE_SHOOTING_MODE 0x9086 and the focus drives in
             * 0x92xx fall outside it.
             */
            const val GET_REMOTE_MODE = 0x9113
            const val SET_REMOTE_MODE = 0x9114
            const val SET_EVENT_MODE = 0x9115
            const val SET_CONTROL_MODE = 0x9117
            const val INITIATE_VIEWFINDER = 0x9151
            const val TERMINATE_VIEWFINDER = 0x9152
            const val GET_VIEWFINDER_DATA = 0x9153
            const val DO_AF = 0x9154
            const val AF_CANCEL = 0x9160
            const val GET_EVENT = 0x9116
            const val GET_INTERRUPT_EVENT = 0x9013
            const val SET_DEVICE_PROP_VALUE_EX = 0x9110 // SetDevicePropValueEx
            const val REQUEST_DEVICE_PROP_VALUE = 0x9127
            const val REMOTE_RELEASE = 0x910F
            const val REMOTE_RELEASE_ON = 0x9128
            const val REMOTE_RELEASE_OFF = 0x9129
            const val SET_REMOTE_SHOOTING_MODE = 0x9086
            const val SET_CARD_CAPTURE_DESTINATION = 0x9110
            const val SET_REQUEST_OLC_INFO_GROUP = 0x913D
            const val SET_PC_HDD_CAPACITY = 0x911A
            const val GET_PARTIAL_OBJECT_EX = 0x9107
            const val KEEP_DEVICE_ON = 0x911D
            const val DRIVE_FOCUS_TO_EDGE = 0x9201
            const val DRIVE_FOCUS = 0x9202
            
            // Canon properties
            object Prop {
                /**
                 * These are property codes, not operations, so they go into a property parameter
                 * rather than the operation field.
                 */
                const val CARD_STATUS = 0xD1B8
                const val EVF_OUTPUT_DEVICE = 0xD1B0
                const val EVF_MODE = 0xD1B1
                const val CAPTURE_DESTINATION = 0xD11C
                const val FOCUS_FOUND = 0xD213
            }
        }
        
        // Nikon
        object Nikon {
            /**
             * 0x9207 appears in this group and also in PtpCommands.sonySdioControlDevice. A vendor
             * code only has meaning for its own vendor, so such a value has to be read together
             * with the detected Product.
             */
            const val GET_EVENT = 0x90C7
            const val GET_EVENT_EX = 0x941C
            const val INITIATE_CAPTURE_REC_IN_MEDIA = 0x9207
            const val AF_CAPTURE_SDRAM = 0x9207
            const val CHANGE_CAMERA_MODE = 0x90C2
            const val DEVICE_READY = 0x90C8
            const val GET_LARGE_THUMB = 0x90C4
            const val CHANGE_APPLICATION_MODE = 0x9435
            const val GET_VENDOR_PROP_CODES = 0x9439
            const val GET_VENDOR_PROP_CODES_LEGACY = 0x90CA
            const val GET_OBJECT_PROTECTION = 0x100D
            const val GET_OBJECT_PROPS_SUPPORTED = 0x9801
        }
        
        // Fuji
        object Fuji {
            /**
             * SET_STORAGE_DESTINATION has the same value as Operation.SET_DEVICE_PROP_VALUE
             * 0x1016, while PROP_STORAGE_DESTINATION 0xD20C is a property code.
             * PtpCommands.fujiSetStorageDestination forwards the bytes 0x01, 0x00 to FujiCommands
             * by default.
             */
            const val SET_STORAGE_DESTINATION = 0x1016
            const val PROP_STORAGE_DESTINATION = 0xD20C
        }
    }
}
