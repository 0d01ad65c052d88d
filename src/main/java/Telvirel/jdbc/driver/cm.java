package Telvirel.jdbc.driver;

/**
 * communication manager 모듈에 대한 상수 정의
 */

interface cm
{
  // CMP 헤더 버전 정보  1 Byte
  static final byte CMP_HEADER_VERSION = 4;
  /**
   * A CMP header always takes 16 bytes, regardless of CMP_HEADER_VERSION.
   */
  static final byte CMP_HEADER_SIZE = 16;

  // CM 모듈 버전 정보  1 Byte
  static final byte CMP_MODULE_DB = 1;
  static final byte CMP_MODULE_DB_VER = 5;
  /**
   * The major protocol version is tied to CMP_MODULE_DB_VER, so changing the module version also
   * changes CM_PROTOCOL_VERSION.
   */
  static final short CM_MAJOR_VERSION = CMP_MODULE_DB_VER;
  static final short CM_MINOR_VERSION = 4;
  /**
   * Packed as major << 48 | minor << 32 | patch. With 5, 4 and 5 the result is 0x0005000400000005.
   */
  static final int   CM_PATCH_VERSION = 5;
  // major (16 bit) | minor (16 bit) | patch (32 bit)
  static final long CM_PROTOCOL_VERSION = ((long)CM_MAJOR_VERSION << 48) | ((long)CM_MINOR_VERSION << 32) |
                                          ((long)CM_PATCH_VERSION);

  // CMP 연결 모드 1 Byte
  static final byte CMP_CONNECT_MODE = 0;
    // CMP 연결 해제 모드 1 Byte
  static final byte CMP_DISCONN_FREE = 0;
  static final byte CMP_DISCONN_KEEP = 1;

  // CM 프로토콜 버전 정보  1 Byte
  static final byte CMP_MODULE_BASE = 0;
  static final byte CMP_MODULE_BASE_VER = 1;

  // CMB 블록 크기 2 Byte
  static final int CMB_BLOCK_SIZE = 32 * 1024;
  /**
   * The data size (32000) is kept below the 32768-byte block size, leaving room in each block for
   * framing.
   */
  static final int CMB_DATA_SIZE = 32000;
  static final int CMB_BLOCK_THRESHOLD = 64;

  // CMP MAX ID 길이
  static final int MAX_NAME_LEN = 45;
  static final int MAX_FILE_NAME_LEN  = 256;
  static final int MAX_ERROR_MSG_LEN = 4096;

  // CMB 블록 내의 최대 Payload 크기
  static final int CMB_PAYLOAD_MAX = 32688;

  // CM 파라미터 속성
  static final byte CMP_PARAM_UNKNOW = 0x00;
  /**
   * Parameter directions use distinct bit values (1, 2, 4), with 0 meaning unknown.
   */
  static final byte CMP_PARAM_INPUT  = 0x01;
  static final byte CMP_PARAM_INOUT  = 0x02;
  static final byte CMP_PARAM_OUTPUT = 0x04;

  // 데이터 타입
  static final byte CMT_ID_NONE       = 0;
  static final byte CMT_ID_NULL       = 1;
  static final byte CMT_ID_SINT8      = 2;
  static final byte CMT_ID_UINT8      = 3;
  static final byte CMT_ID_SINT16     = 4;
  static final byte CMT_ID_UINT16     = 5;
  static final byte CMT_ID_SINT32     = 6;
  static final byte CMT_ID_UINT32     = 7;
  static final byte CMT_ID_SINT64     = 8;
  static final byte CMT_ID_UINT64     = 9;
  static final byte CMT_ID_FLOAT32    = 10;
  static final byte CMT_ID_FLOAT64    = 11;
  static final byte CMT_ID_DATETIME   = 12;
  static final byte CMT_ID_INTERVAL   = 13;
  static final byte CMT_ID_NUMERIC    = 14;
  static final byte CMT_ID_VARIABLE   = 15;
  static final byte CMT_ID_IN_VARIABLE   = 16;
  static final byte CMT_ID_BINARY     = 17;

  static final byte CMT_ID_IN_BINARY     = 18;
  static final byte CMT_ID_BIT        = 19;
  static final byte CMT_ID_IN_BIT     = 20;
  static final byte CMT_ID_NIBBLE     = 21;
  static final byte CMT_ID_IN_NIBBLE  = 22;
  static final byte CMT_ID_LOBLOCATOR = 23;

  // Transaction Mode
  static final byte TX_NC_MODE = 0;
  static final byte TX_AC_MODE = 1;
  /**
   * XA mode is -1, outside the 0/1 range used by the non-autocommit and autocommit modes.
   */
  static final byte TX_XA_MODE = -1;

  // Transaction Protocol
  static final byte CMP_TX_COMMIT   = 1;
  static final byte CMP_TX_ROLLBACK = 2;

  // Communication Type 의 종류
  static final byte CMN_TCP   = 1;
  static final byte CMN_UNIX  = 2;
  static final byte CMN_IPC   = 3;

  // Statement close Option
  static final byte STMT_CLOSE = 0;
  static final byte STMT_DROP = 1;

  // FALSE & TRUE flag
  static final byte  FALSE = 0;
  static final byte  TRUE = 1;

  // CHAR_MIN  1 Byte
  static final byte B_NULL = -128;

  // SHRT_MIN  2 Byte
  static final short S_NULL = -32768;

  // INT_MIN   4 Byte
  static final int I_NULL = 0x80000000;

  // LLONG_MIN   8 Byte
  static final long L_NULL = 0x8000000000000000L;

  // Exception Manager가 무시할 Return값 , status - ACTION_IGNORE
  static final int E_ACTION_IGNORE = 0x02000000;

  /**
   * Query names are 5 shorter than MAX_NAME_LEN: 45 - 5 = 40.
   */
  static final int QC_MAX_NAME_LEN = MAX_NAME_LEN - 5;
  static final int QC_MAX_COLUMN_COUNT   = 1024;
  static final int QC_MAX_KEY_COLUMN_COUNT = 32;
  static final int QC_MAX_REF_TABLE_CNT  = 32;

  //Communication protocol hex dump util
  static public char[] hex = { '0', '1', '2', '3', '4', '5', '6', '7',
                                 '8', '9', 'A', 'B', 'C', 'D', 'E',  'F'
  };
}
