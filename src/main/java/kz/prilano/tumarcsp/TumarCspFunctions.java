package kz.prilano.tumarcsp;

import kz.prilano.core.UtilCM;
import kz.prilano.jce.exception.CSPException;

/**
 * Обертка к функциям криптопровайдера TumarCSP
 */
public class TumarCspFunctions extends LibraryWrapper {

	public static int getLibraryBit() {
		return libraryBit;
	}

	
	/**
	 * Устанавливает контекст криптопровайдера
	 * @param pszContainer
	 *            имя контейнера
	 * @param dwFlags
	 *            флаги
	 * @return дескриптор конекста 
	 */
	@Deprecated
	public static Number cpAcquireContext(String pszContainer, int dwFlags, int pVTable, byte[] reserved) {
		// Widens the int table value to Number and delegates; the reserved array is never used.
		Number pvTable = pVTable;
		return cpAcquireContext(pszContainer, dwFlags, pvTable);
	}
	
	/**
	 * Устанавливает контекст криптопровайдера
	 * @param pszContainer
	 *            имя контейнера
	 * @param dwFlags
	 *            флаги
	 * @return дескриптор конекста 
	 */
	public static Number cpAcquireContext(String pszContainer, int dwFlags, Number pVTable) {
		Number hProv;
		// Every wrapper dispatches on the library bit width: 32 passes handles as int, 64 as long,
		// anything else is a configuration error. A 64-bit handle narrowed with intValue on the 32
		// branch would lose its high bits, so the width must match the loaded native library.
		if (getLibraryBit() == 32) {
			hProv = LibraryWrapper.cpAcquireContext(pszContainer, dwFlags, pVTable.intValue());
			// CRYPT_DELETEKEYSET is the one case where a zero handle is returned without an
			// exception, so callers using it must expect a 0 handle instead of a valid context.
			if (hProv.intValue() == 0 && dwFlags != CRYPT_DELETEKEYSET) {
				throw new CSPException(new ErrorResolver(hProv), "Error load profile ");
			}
		} else if (getLibraryBit() == 64) {
			hProv = LibraryWrapper.cpAcquireContext(pszContainer, dwFlags, pVTable.longValue());
			if (hProv.longValue() == 0 && dwFlags != CRYPT_DELETEKEYSET) {
				throw new CSPException(new ErrorResolver(hProv), "Error load profile ");
			}
		} else {
			throw new RuntimeException("CSP library bit must be set. Please set CSP library bit to 32 or 64");
		}
		return hProv;
	}

	/**
	 * Освобождает контекст криптопровайдера
	 * @param hProv
	 *            дескриптор контекста криптопровайдера
	 * @param dwFlags
	 *            флаги
	 */
	public static int cpReleaseContext(Number hProv, int dwFlags) {
		int ret;
		// A zero handle means no context was acquired; it is rejected here rather than passed to
		// the native call. The same check precedes every call below that takes a provider handle.
		if (getLibraryBit() == 32) {
			if (hProv.intValue() == 0) {
				throw new IllegalArgumentException("Provider not loaded");
			}
			ret = LibraryWrapper.cpReleaseContext(hProv.intValue(), dwFlags);
		} else if (getLibraryBit() == 64) {
			if (hProv.longValue() == 0) {
				throw new IllegalArgumentException("Provider not loaded");
			}
			ret = LibraryWrapper.cpReleaseContext(hProv.longValue(), dwFlags);
		} else {
			throw new RuntimeException("CSP library bit must be set. Please set CSP library bit to 32 or 64");
		}
		// Native calls that return an int report failure as 0; the CSPException carries the error
		// resolved through the provider handle.
		if (ret == 0) {
			throw new CSPException(new ErrorResolver(hProv), "Error release csp context ");
		}
		return ret;
	}

	/**
	 * Устанавливает параметр контекста криптопровайдера
	 * @param hProv
	 *            дескриптор контекста криптопровайдера
	 * @param dwParam
	 *            идентификатор параметра
	 * @param pbData
	 *            значение параметра
	 * @param dwFlags
	 *            флаги
	 * @return результат вызова
	 */
	public static int cpSetProvParam(Number hProv, int dwParam, byte[] pbData, int dwFlags) {
		// Byte array inputs pass through DataConverter before every native call that takes one;
		// the same conversion is applied in each setter, import, hash and cipher wrapper.
		pbData = DataConverter.byteArrayToByteArray(pbData);
		int ret;
		if (getLibraryBit() == 32) {
			if (hProv.intValue() == 0) {
				throw new IllegalArgumentException("Provider not loaded");
			}
			ret = LibraryWrapper.cpSetProvParam(hProv.intValue(), dwParam, pbData, dwFlags);
		} else if (getLibraryBit() == 64) {
			if (hProv.longValue() == 0) {
				throw new IllegalArgumentException("Provider not loaded");
			}
			ret = LibraryWrapper.cpSetProvParam(hProv.longValue(), dwParam, pbData, dwFlags);
		} else {
			throw new RuntimeException("CSP library bit must be set. Please set CSP library bit to 32 or 64");
		}

		if (ret == 0) {
			throw new CSPException(new ErrorResolver(hProv), "Error set provider param (" + dwParam + ") ");
		}
		return ret;
	}

	
	/**
	 * Возвращает размер параметра криптопровайдера
	 * @param hProv
	 *            дескриптор контекста криптопровайдера
	 * @param dwParam
	 *            идентификатор параметра
	 * @param dwFlags
	 *            флаги
	 * @return размер параметра 
	 */
	public static int cpGetProvParamSize(Number hProv, int dwParam, int dwFlags) {
		int ret;
		if (getLibraryBit() == 32) {
			if (hProv.intValue() == 0) {
				throw new IllegalArgumentException("Provider not loaded");
			}
			ret = LibraryWrapper.cpGetProvParamSize(hProv.intValue(), dwParam, dwFlags);
		} else if (getLibraryBit() == 64) {
			if (hProv.longValue() == 0) {
				throw new IllegalArgumentException("Provider not loaded");
			}
			ret = LibraryWrapper.cpGetProvParamSize(hProv.longValue(), dwParam, dwFlags);
		} else {
			throw new RuntimeException("CSP library bit must be set. Please set CSP library bit to 32 or 64");
		}
		
		if (ret == 0) {
			throw new CSPException(new ErrorResolver(hProv), "Error get provider param size (" + dwParam + ") ");
		}
		return ret;
	}

	/**
	 * Устанавливает параметр секретного/открытого ключа
	 * @param hProv
	 *            дескриптор контекста криптопровайдера
	 * @param hKey
	 *            дескриптор ключа
	 * @param dwParam
	 *            идентификатор параметра
	 * @param pbData
	 *            значение параметра
	 * @param dwFlags
	 *            флаги
	 * @return результат вызова
	 */
	public static int cpSetKeyParam(Number hProv, Number hKey, int dwParam, byte[] pbData, int dwFlags) {
		pbData = DataConverter.byteArrayToByteArray(pbData);
		int ret;
		if (getLibraryBit() == 32) {
			if (hProv.intValue() == 0) {
				throw new IllegalArgumentException("Provider not loaded");
			}
			if (hKey.intValue() == 0) {
				throw new IllegalArgumentException("Key not loaded");
			}
			ret = LibraryWrapper.cpSetKeyParam(hProv.intValue(), hKey.intValue(), dwParam, pbData, dwFlags);
		} else if (getLibraryBit() == 64) {
			if (hProv.longValue() == 0) {
				throw new IllegalArgumentException("Provider not loaded");
			}
			if (hKey.longValue() == 0) {
				throw new IllegalArgumentException("Key not loaded");
			}
			ret = LibraryWrapper.cpSetKeyParam(hProv.longValue(), hKey.longValue(), dwParam, pbData, dwFlags);
		} else {
			throw new RuntimeException("CSP library bit must be set. Please set CSP library bit to 32 or 64");
		}
		
		if (ret == 0) {
			throw new CSPException(new ErrorResolver(hProv), "Error set key param (" + dwParam + ") ");
		}
		return ret;
	}

	/**
	 * Возвращает размер параметра ключа
	 * @param hProv
	 *            дескриптор контекста криптопровайдера
	 * @param hKey
	 *            дескриптор ключа
	 * @param dwParam
	 *            идентификатор параметра
	 * @param dwFlags
	 *            флаги
	 * @return размер параметра ключа
	 */
	public static int cpGetKeyParamSize(Number hProv, Number hKey, int dwParam, int dwFlags) {
		int ret;
		if (getLibraryBit() == 32) {
			if (hProv.intValue() == 0) {
				throw new IllegalArgumentException("Provider not loaded");
			}
			if (hKey.intValue() == 0) {
				throw new IllegalArgumentException("Key not loaded");
			}
			ret = LibraryWrapper.cpGetKeyParamSize(hProv.intValue(), hKey.intValue(), dwParam, dwFlags);
		} else if (getLibraryBit() == 64) {
			if (hProv.longValue() == 0) {
				throw new IllegalArgumentException("Provider not loaded");
			}
			if (hKey.longValue() == 0) {
				throw new IllegalArgumentException("Key not loaded");
			}
			ret = LibraryWrapper.cpGetKeyParamSize(hProv.longValue(), hKey.longValue(), dwParam, dwFlags);
		} else {
			throw new RuntimeException("CSP library bit must be set. Please set CSP library bit to 32 or 64");
		}
		if (ret == 0) {
			throw new CSPException(new ErrorResolver(hProv), "Error get key param size (" + dwParam + ") ");
		}
		return ret;
	}

	/**
	 * Возвращает параметр на основании ключа
	 * @param hProv
	 *            дескриптор контекста криптопровайдера
	 * @param hKey
	 *            дескриптор ключа
	 * @param dwParam
	 *            идентификатор параметра
	 * @param dwFlags
	 *            флаги
	 * @return значение параметра
	 */
	public static byte[] cpGetKeyParamData(Number hProv, Number hKey, int dwParam, int dwFlags) {
		byte[] ret;
		if (getLibraryBit() == 32) {
			if (hProv.intValue() == 0) {
				throw new IllegalArgumentException("Provider not loaded");
			}
			if (hKey.intValue() == 0) {
				throw new IllegalArgumentException("Key not loaded");
			}
			ret = LibraryWrapper.cpGetKeyParamData(hProv.intValue(), hKey.intValue(), dwParam, dwFlags);
		} else if (getLibraryBit() == 64) {
			if (hProv.longValue() == 0) {
				throw new IllegalArgumentException("Provider not loaded");
			}
			if (hKey.longValue() == 0) {
				throw new IllegalArgumentException("Key not loaded");
			}
			ret = LibraryWrapper.cpGetKeyParamData(hProv.longValue(), hKey.longValue(), dwParam, dwFlags);
		} else {
			throw new RuntimeException("CSP library bit must be set. Please set CSP library bit to 32 or 64");
		}
		// A null result is tolerated only when the error string is "80090011" and dwParam is
		// KP_CERTIFICATE or KP_CERTIFICATE_CA; in that case the method returns null rather than
		// throwing, so callers of those two parameters must check for null.
		if (ret == null) {
			//0x80090011
			CSPException exp = new CSPException(new ErrorResolver(hProv), "Error get key param data (" + dwParam + ") ");
			// The exception is built first so its resolved error string can be inspected; it is
			// thrown only when this tolerance rule does not match.
			if (exp.errorRes.errorStr.equals("80090011") && (dwParam == KP_CERTIFICATE || dwParam == KP_CERTIFICATE_CA)) {
			} else {
				throw exp;
			}
		} else {

			// Переворачиваем открытый ключ и секретный ключ обратно/ Потому всегда возвращаем обратно KEYBLOB_BYTE_ORDER_BE формат/ В байтах обратный
			// порядок
			if (dwParam == KP_ALGID) {

				ret = UtilCM.copyByte(ret, 0, ret.length, LibraryWrapper.SUN_CPU_ENDIAN);
			}
		}
		return ret;
	}

	/**
	 * Уничтожает ключ
	 * @param hProv
	 *            дескриптор контекста криптопровайдера
	 * @param hKey
	 *            дескриптор ключа
	 */
	public static int cpDestroyKey(Number hProv, Number hKey) {
		int ret;
		if (getLibraryBit() == 32) {
			if (hProv.intValue() == 0) {
				throw new IllegalArgumentException("Provider not loaded");
			}
			if (hKey.intValue() == 0) {
				throw new IllegalArgumentException("Key not loaded");
			}
			ret = LibraryWrapper.cpDestroyKey(hProv.intValue(), hKey.intValue());
		} else if (getLibraryBit() == 64) {
			if (hProv.longValue() == 0) {
				throw new IllegalArgumentException("Provider not loaded");
			}
			if (hKey.longValue() == 0) {
				throw new IllegalArgumentException("Key not loaded");
			}
			ret = LibraryWrapper.cpDestroyKey(hProv.longValue(), hKey.longValue());
		} else {
			throw new RuntimeException("CSP library bit must be set. Please set CSP library bit to 32 or 64");
		}

		if (ret == 0) {
			throw new CSPException(new ErrorResolver(hProv), "Error destroy key ");
		}
		return ret;
	}

	/**
	 * Возвращает размер экспортируемого ключа
	 * @param hProv
	 *            дескриптор контекста криптопровайдера
	 * @param hKey
	 *            дескриптор ключа для экспорта
	 * @param hExpKey
	 *            дескриптор открытого ключа для обмена
	 * @param dwBlobType
	 *            тип ключа
	 * @param dwFlags
	 *            флаги
	 * @return размер экспортируемого ключа
	 */
	public static int cpExportKeySize(Number hProv, Number hKey, Number hExpKey, int dwBlobType, int dwFlags) {
		int ret;
		if (getLibraryBit() == 32) {
			if (hProv.intValue() == 0) {
				throw new IllegalArgumentException("Provider not loaded");
			}
			if (hKey.intValue() == 0) {
				throw new IllegalArgumentException("Key not loaded");
			}
			// hExpKey is not checked for zero here, unlike hKey, so a zero exchange key handle is
			// passed through to the native call.
			ret = LibraryWrapper.cpExportKeySize(hProv.intValue(), hKey.intValue(), hExpKey.intValue(), dwBlobType, dwFlags);
		} else if (getLibraryBit() == 64) {
			if (hProv.longValue() == 0) {
				throw new IllegalArgumentException("Provider not loaded");
			}
			if (hKey.longValue() == 0) {
				throw new IllegalArgumentException("Key not loaded");
			}
			ret = LibraryWrapper.cpExportKeySize(hProv.longValue(), hKey.longValue(), hExpKey.longValue(), dwBlobType, dwFlags);
		} else {
			throw new RuntimeException("CSP library bit must be set. Please set CSP library bit to 32 or 64");
		}
		if (ret == 0) {
			throw new CSPException(new ErrorResolver(hProv), "Error export key size ");
		}
		return ret;
	}

	/**
	 * Экспортирует открытый/секретный ключ
	 * @param hProv
	 *            дескриптор контекста криптопровайдера
	 * @param hKey
	 *            дескриптор ключа для экспорта
	 * @param hExpKey
	 *            дескриптор открытого ключа для обмена
	 * @param dwBlobType
	 *            тип ключа
	 * @param dwFlags
	 *            флаги
	 * @return ключ
	 */
	public static byte[] cpExportKeyData(Number hProv, Number hKey, Number hExpKey, int dwBlobType, int dwFlags) {
		byte[] ret;

		if (getLibraryBit() == 32) {
			if (hProv.intValue() == 0) {
				throw new IllegalArgumentException("Provider not loaded");
			}
			if (hKey.intValue() == 0) {
				throw new IllegalArgumentException("Key not loaded");
			}
			ret = LibraryWrapper.cpExportKeyData(hProv.intValue(), hKey.intValue(), hExpKey.intValue(), dwBlobType, dwFlags);
		} else if (getLibraryBit() == 64) {
			if (hProv.longValue() == 0) {
				throw new IllegalArgumentException("Provider not loaded");
			}
			if (hKey.longValue() == 0) {
				throw new IllegalArgumentException("Key not loaded");
			}
			ret = LibraryWrapper.cpExportKeyData(hProv.longValue(), hKey.longValue(), hExpKey.longValue(), dwBlobType, dwFlags);
		} else {
			throw new RuntimeException("CSP library bit must be set. Please set CSP library bit to 32 or 64");
		}

		// Functions returning arrays or strings signal failure with null rather than 0.
		if (ret == null) {
			throw new CSPException(new ErrorResolver(hProv), "Error export key data ");
		}
		return ret;
	}
	
	/**
	 * Экспортирует открытый/секретный ключ
	 * @param hProv
	 *            дескриптор контекста криптопровайдера
	 * @param hKey
	 *            дескриптор ключа для экспорта
	 * @param pubKeyData
	 *            открытый ключ для обмена
	 * @param dwBlobType
	 *            тип ключа
	 * @param dwFlags
	 *            флаги
	 * @return ключ
	 */
	public static byte[] cpExportKeyData(Number hProv, Number hKey, byte[] pubKeyData, int dwBlobType, int dwFlags) {
		byte[] ret;
		pubKeyData = DataConverter.byteArrayToByteArray(pubKeyData);
		
		if (getLibraryBit() == 32) {
			if (hProv.intValue() == 0) {
				throw new IllegalArgumentException("Provider not loaded");
			}
			if (hKey.intValue() == 0) {
				throw new IllegalArgumentException("Key not loaded");
			}
			ret = LibraryWrapper.cpExportKeyDataSecond(hProv.intValue(), hKey.intValue(), pubKeyData, dwBlobType, dwFlags);
		} else if (getLibraryBit() == 64) {
			if (hProv.longValue() == 0) {
				throw new IllegalArgumentException("Provider not loaded");
			}
			if (hKey.longValue() == 0) {
				throw new IllegalArgumentException("Key not loaded");
			}
			ret = LibraryWrapper.cpExportKeyDataSecond(hProv.longValue(), hKey.longValue(), pubKeyData, dwBlobType, dwFlags);
		} else {
			throw new RuntimeException("CSP library bit must be set. Please set CSP library bit to 32 or 64");
		}

		if (ret == null) {
			throw new CSPException(new ErrorResolver(hProv), "Error export key data ");
		}
		return ret;
	}

	/**
	 * Извлекает прямой дескриптор ключа, уже существующего в контейнере закрытых ключей.
	 * @param hProv
	 *            дескриптор контекста криптопровайдера
	 * @param dwKeySpec
	 *            спецификатор ключа
	 * @return ключ
	 */
	public static Number cpGetUserKey(Number hProv, int dwKeySpec) {
		Number phUserKey;
		if (getLibraryBit() == 32) {
			if (hProv.intValue() == 0) {
				throw new IllegalArgumentException("Provider not loaded");
			}
			phUserKey = LibraryWrapper.cpGetUserKey(hProv.intValue(), dwKeySpec);
			if (phUserKey.intValue() == 0) {
				throw new CSPException(new ErrorResolver(hProv), "Error get user key ");
			}
		} else if (getLibraryBit() == 64) {
			if (hProv.longValue() == 0) {
				throw new IllegalArgumentException("Provider not loaded");
			}
			phUserKey = LibraryWrapper.cpGetUserKey(hProv.longValue(), dwKeySpec);
			if (phUserKey.longValue() == 0) {
				throw new CSPException(new ErrorResolver(hProv), "Error get user key ");
			}
		} else {
			throw new RuntimeException("CSP library bit must be set. Please set CSP library bit to 32 or 64");
		}
		return phUserKey;
	}

	/**
	 * Импортирует открытый или секретный ключ
	 * @param hProv
	 *            дескриптор контекста криптопровайдера
	 * @param pbData
	 *            ключ, подготовленный для импорта
	 * @param dwDataLen
	 *            размер ключа
	 * @param hPubKey
	 *            дескриптор открытого ключа для обмена
	 * @param dwFlags
	 *            флаги
	 * @return дескриптор ключа
	 */
	public static Number cpImportKey(Number hProv, byte[] pbData, int dwDataLen, Number hPubKey, int dwFlags) {
		Number phKey;
		pbData = DataConverter.byteArrayToByteArray(pbData);
		if (getLibraryBit() == 32) {
			if (hProv.intValue() == 0) {
				throw new IllegalArgumentException("Provider not loaded");
			}
			// hPubKey is passed without a zero check, so importing with no exchange key is
			// allowed.
			phKey = LibraryWrapper.cpImportKey(hProv.intValue(), pbData, dwDataLen, hPubKey.intValue(), dwFlags);
			if (phKey.intValue() == 0) {
				throw new CSPException(new ErrorResolver(hProv), "Error import key ");
			}
		} else if (getLibraryBit() == 64) {
			if (hProv.longValue() == 0) {
				throw new IllegalArgumentException("Provider not loaded");
			}
			phKey = LibraryWrapper.cpImportKey(hProv.longValue(), pbData, dwDataLen, hPubKey.longValue(), dwFlags);
			if (phKey.longValue() == 0) {
				throw new CSPException(new ErrorResolver(hProv), "Error import key ");
			}
		} else {
			throw new RuntimeException("CSP library bit must be set. Please set CSP library bit to 32 or 64");
		}
		
		return phKey;
	}

	/**
	 * Импортирует открытый или секретный ключ
	 * @param hProv
	 *            дескриптор контекста криптопровайдера
	 * @param pbData
	 *            ключ, подготовленный для импорта
	 * @param dwDataLen
	 *            размер ключа
	 * @param impKeyData
	 *            открытый ключ для обмена
	 * @param dwFlags
	 *            флаги
	 * @return дескриптор ключа
	 */
	public static Number cpImportKey(Number hProv, byte[] pbData, int dwDataLen, byte[] impKeyData, int dwFlags) {
		Number phKey;
		pbData = DataConverter.byteArrayToByteArray(pbData);
		impKeyData = DataConverter.byteArrayToByteArray(impKeyData);
		if (getLibraryBit() == 32) {
			if (hProv.intValue() == 0) {
				throw new IllegalArgumentException("Provider not loaded");
			}
			phKey = LibraryWrapper.cpImportKeySecond(hProv.intValue(), pbData, dwDataLen, impKeyData, dwFlags);
			if (phKey.intValue() == 0) {
				throw new CSPException(new ErrorResolver(hProv), "Error import key ");
			}
		} else if (getLibraryBit() == 64) {
			if (hProv.longValue() == 0) {
				throw new IllegalArgumentException("Provider not loaded");
			}
			phKey = LibraryWrapper.cpImportKeySecond(hProv.longValue(), pbData, dwDataLen, impKeyData, dwFlags);
			if (phKey.longValue() == 0) {
				throw new CSPException(new ErrorResolver(hProv), "Error import key ");
			}
		} else {
			throw new RuntimeException("CSP library bit must be set. Please set CSP library bit to 32 or 64");
		}
		
		return phKey;
	}

	/**
	 * Создает объект определенного алгоритма ХЭШ
	 * @param hProv
	 *            дескриптор контекста криптопровайдера
	 * @param algId
	 *            алгоритм
	 * @param dwFlags
	 *            флаги
	 * @return дескриптор хеша
	 */
	public static Number cpCreateHash(Number hProv, int algId, Number hKey, int dwFlags) {
		Number pHash;
		if (getLibraryBit() == 32) {
			if (hProv.intValue() == 0) {
				throw new IllegalArgumentException("Provider not loaded");
			}
			// hKey is passed without a zero check, so a zero key handle reaches the native call.
			pHash = LibraryWrapper.cpCreateHash(hProv.intValue(), algId, hKey.intValue(), dwFlags);
			if (pHash.intValue() == 0) {
				throw new CSPException(new ErrorResolver(hProv), "Error create hash. Algoritm (" + algId + ")");
			}
		} else if (getLibraryBit() == 64) {
			if (hProv.longValue() == 0) {
				throw new IllegalArgumentException("Provider not loaded");
			}
			pHash = LibraryWrapper.cpCreateHash(hProv.longValue(), algId, hKey.longValue(), dwFlags);
			if (pHash.longValue() == 0) {
				throw new CSPException(new ErrorResolver(hProv), "Error create hash. Algoritm (" + algId + ")");
			}
		} else {
			throw new RuntimeException("CSP library bit must be set. Please set CSP library bit to 32 or 64");
		}
		
		return pHash;
	}

	/**
	 * Уничтожает объект ХЭШ
	 * @param hProv
	 *            дескриптор контекста криптопровайдера
	 * @param phHash
	 *            дескриптор хеша
	 */
	public static int cpDestroyHash(Number hProv, Number phHash) {
		int ret;
		if (getLibraryBit() == 32) {
			if (hProv.intValue() == 0) {
				throw new IllegalArgumentException("Provider not loaded");
			}
			if (phHash.intValue() == 0) {
				throw new IllegalArgumentException("Hash not create");
			}
			ret = LibraryWrapper.cpDestroyHash(hProv.intValue(), phHash.intValue());
		} else if (getLibraryBit() == 64) {
			if (hProv.longValue() == 0) {
				throw new IllegalArgumentException("Provider not loaded");
			}
			if (phHash.longValue() == 0) {
				throw new IllegalArgumentException("Hash not create");
			}
			ret = LibraryWrapper.cpDestroyHash(hProv.longValue(), phHash.longValue());
		} else {
			throw new RuntimeException("CSP library bit must be set. Please set CSP library bit to 32 or 64");
		}

		if (ret == 0) {
			throw new CSPException(new ErrorResolver(hProv), "Error destroy hash ");
		}
		return ret;
	}

	/**
	 * Возвращает размер параметра хеша
	 * @param hProv
	 *            дескриптор контекста криптопровайдера
	 * @param hHash
	 *            хеш
	 * @param dwParam
	 *            идентификатор параметра
	 * @param dwFlags
	 *            флаги
	 * @return размер параметра
	 */
	public static int cpGetHashParamSize(Number hProv, Number hHash, int dwParam, int dwFlags) {
		int ret;
		if (getLibraryBit() == 32) {
			if (hProv.intValue() == 0) {
				throw new IllegalArgumentException("Provider not loaded");
			}
			if (hHash.intValue() == 0) {
				throw new IllegalArgumentException("Hash not create");
			}
			ret = LibraryWrapper.cpGetHashParamSize(hProv.intValue(), hHash.intValue(), dwParam, dwFlags);
		} else if (getLibraryBit() == 64) {
			if (hProv.longValue() == 0) {
				throw new IllegalArgumentException("Provider not loaded");
			}
			if (hHash.longValue() == 0) {
				throw new IllegalArgumentException("Hash not create");
			}
			ret = LibraryWrapper.cpGetHashParamSize(hProv.longValue(), hHash.longValue(), dwParam, dwFlags);
		} else {
			throw new RuntimeException("CSP library bit must be set. Please set CSP library bit to 32 or 64");
		}
		
		if (ret == 0) {
			throw new CSPException(new ErrorResolver(hProv), "Error get hash param size (" + dwParam + ") ");
		}
		return ret;
	}

	/**
	 * Возвращает параметр хеша
	 * @param hProv
	 *            дескриптор контекста криптопровайдера
	 * @param hHash
	 *            хеш
	 * @param dwParam
	 *            идентификатор параметра
	 * @param dwFlags
	 *            флаги
	 * @return значение параметра
	 */
	public static byte[] cpGetHashParamData(Number hProv, Number hHash, int dwParam, int dwFlags) {
		byte[] ret;
		if (getLibraryBit() == 32) {
			if (hProv.intValue() == 0) {
				throw new IllegalArgumentException("Provider not loaded");
			}
			if (hHash.intValue() == 0) {
				throw new IllegalArgumentException("Hash not create");
			}
			ret = LibraryWrapper.cpGetHashParamData(hProv.intValue(), hHash.intValue(), dwParam, dwFlags);
		} else if (getLibraryBit() == 64) {
			if (hProv.longValue() == 0) {
				throw new IllegalArgumentException("Provider not loaded");
			}
			if (hHash.longValue() == 0) {
				throw new IllegalArgumentException("Hash not create");
			}
			ret = LibraryWrapper.cpGetHashParamData(hProv.longValue(), hHash.longValue(), dwParam, dwFlags);
		} else {
			throw new RuntimeException("CSP library bit must be set. Please set CSP library bit to 32 or 64");
		}
		
		if (ret == null) {
			throw new CSPException(new ErrorResolver(hProv), "Error get hash param data (" + dwParam + ") ");
		}
		return ret;
	}

	/**
	 * Производит вычисление значения хеш-образа
	 * @param hProv
	 *            дескриптор контекста криптопровайдера
	 * @param hHash
	 *            хеш
	 * @param pbData
	 *            данные, по которым будет рассчитываться хеш
	 * @param dwDataLen
	 *            размер данных
	 * @param dwFlags
	 *            флаги
	 * @return результат вызова
	 */
	public static int cpHashData(Number hProv, Number hHash, byte[] pbData, int dwDataLen, int dwFlags) {
		int ret;
		pbData = DataConverter.byteArrayToByteArray(pbData);
		if (getLibraryBit() == 32) {
			if (hProv.intValue() == 0) {
				throw new IllegalArgumentException("Provider not loaded");
			}
			if (hHash.intValue() == 0) {
				throw new IllegalArgumentException("Hash not create");
			}
			ret = LibraryWrapper.cpHashData(hProv.intValue(), hHash.intValue(), pbData, dwDataLen, dwFlags);
		} else if (getLibraryBit() == 64) {
			if (hProv.longValue() == 0) {
				throw new IllegalArgumentException("Provider not loaded");
			}
			if (hHash.longValue() == 0) {
				throw new IllegalArgumentException("Hash not create");
			}
			ret = LibraryWrapper.cpHashData(hProv.longValue(), hHash.longValue(), pbData, dwDataLen, dwFlags);
		} else {
			throw new RuntimeException("CSP library bit must be set. Please set CSP library bit to 32 or 64");
		}

		if (ret == 0) {
			throw new CSPException(new ErrorResolver(hProv), "Error hash data ");
		}
		return ret;
	}

	/**
	 * Возвращает размер цифровой подписи
	 * @param hProv
	 *            дескриптор контекста криптопровайдера
	 * @param hHash
	 *            дескриптор хеша
	 * @param dwKeySpec
	 *            cпецификатор секретного ключа
	 * @param sDescription
	 *            параметр не используем
	 * @param dwFlags
	 *            флаги
	 * @return размер цифровой подписи
	 */
	public static int cpSignHashSize(Number hProv, Number hHash, int dwKeySpec, String sDescription, int dwFlags) {
		int ret;
		if (getLibraryBit() == 32) {
			if (hProv.intValue() == 0) {
				throw new IllegalArgumentException("Provider not loaded");
			}
			if (hHash.intValue() == 0) {
				throw new IllegalArgumentException("Hash not create");
			}
			ret = LibraryWrapper.cpSignHashSize(hProv.intValue(), hHash.intValue(), dwKeySpec, sDescription, dwFlags);
		} else if (getLibraryBit() == 64) {
			if (hProv.longValue() == 0) {
				throw new IllegalArgumentException("Provider not loaded");
			}
			if (hHash.longValue() == 0) {
				throw new IllegalArgumentException("Hash not create");
			}
			ret = LibraryWrapper.cpSignHashSize(hProv.longValue(), hHash.longValue(), dwKeySpec, sDescription, dwFlags);
		} else {
			throw new RuntimeException("CSP library bit must be set. Please set CSP library bit to 32 or 64");
		}

		if (ret == 0) {
			throw new CSPException(new ErrorResolver(hProv), "Error create sign ");
		}
		return ret;
	}

	/**
	 * Возвращает цифровую подпись
	 * @param hProv
	 *            дескриптор контекста криптопровайдера
	 * @param hHash
	 *            дескриптор хеша
	 * @param dwKeySpec
	 *            cпецификатор секретного ключа
	 * @param sDescription
	 *            параметр не используем //TODO разобраться что это
	 * @param dwFlags
	 *            флаги
	 * @return цифровая подпись
	 */
	public static byte[] cpSignHashData(Number hProv, Number hHash, int dwKeySpec, String sDescription, int dwFlags) {
		byte[] ret;
		if (getLibraryBit() == 32) {
			if (hProv.intValue() == 0) {
				throw new IllegalArgumentException("Provider not loaded");
			}
			if (hHash.intValue() == 0) {
				throw new IllegalArgumentException("Hash not create");
			}
			ret = LibraryWrapper.cpSignHashData(hProv.intValue(), hHash.intValue(), dwKeySpec, sDescription, dwFlags);
		} else if (getLibraryBit() == 64) {
			if (hProv.longValue() == 0) {
				throw new IllegalArgumentException("Provider not loaded");
			}
			if (hHash.longValue() == 0) {
				throw new IllegalArgumentException("Hash not create");
			}
			ret = LibraryWrapper.cpSignHashData(hProv.longValue(), hHash.longValue(), dwKeySpec, sDescription, dwFlags);
		} else {
			throw new RuntimeException("CSP library bit must be set. Please set CSP library bit to 32 or 64");
		}

		if (ret == null) {
			throw new CSPException(new ErrorResolver(hProv), "Error create sign ");
		}
		// The native signature is returned with its bytes reversed; cpVerifySignature undoes this
		// by reversing again before its first attempt, so the two must stay paired.
		ret = UtilCM.inverseCopyByte(ret, 0, ret.length);
		return ret;
	}

	/**
	 * Проверяет цифровую подпись
	 * @param hProv
	 *            дескриптор контекста криптопровайдера
	 * @param hHash
	 *            дескриптор хеша
	 * @param pbSignature
	 *            цифровая подпись для проверки
	 * @param dwSigLen
	 *            размер цифровой подписи
	 * @param hPubKey
	 *            открытый ключ
	 * @param sDescription
	 *            параметр не используем //TODO разобраться что это
	 * @param dwFlags
	 *            флаги
	 * @return ненулевое значение, если цифровая подпись подтверждена
	 */
	public static int cpVerifySignature(Number hProv, Number hHash, byte[] pbSignature, int dwSigLen, Number hPubKey, String sDescription, int dwFlags) {
		int ret;
		// The signature is offered in two byte orders: first reversed with the caller's dwFlags,
		// and if that fails, in the given order with flags forced to 0. A verify succeeds if
		// either order is accepted.
		byte[] pbSignatureBackward = UtilCM.inverseCopyByte(pbSignature, 0, pbSignature.length);
		pbSignatureBackward = DataConverter.byteArrayToByteArray(pbSignatureBackward);
		byte[] pbSignatureForward = DataConverter.byteArrayToByteArray(pbSignature);
		if (getLibraryBit() == 32) {
			if (hProv.intValue() == 0) {
				throw new IllegalArgumentException("Provider not loaded");
			}
			if (hHash.intValue() == 0) {
				throw new IllegalArgumentException("Hash not create");
			}
			if (hPubKey.intValue() == 0) {
				throw new IllegalArgumentException("Public key not load");
			}
			// The reversed order is tried first because cpSignHashData reverses its output; a
			// signature produced by this class verifies on the first attempt.
			ret = LibraryWrapper.cpVerifySignature(hProv.intValue(), hHash.intValue(), pbSignatureBackward, dwSigLen, hPubKey.intValue(), sDescription, dwFlags);
			if (ret == 0) {
				// The fallback ignores the caller's dwFlags and always passes 0.
				ret = LibraryWrapper.cpVerifySignature(hProv.intValue(), hHash.intValue(), pbSignatureForward, dwSigLen, hPubKey.intValue(), sDescription, 0);
			}
		} else if (getLibraryBit() == 64) {
			if (hProv.longValue() == 0) {
				throw new IllegalArgumentException("Provider not loaded");
			}
			if (hHash.longValue() == 0) {
				throw new IllegalArgumentException("Hash not create");
			}
			if (hPubKey.longValue() == 0) {
				throw new IllegalArgumentException("Public key not load");
			}
			ret = LibraryWrapper.cpVerifySignature(hProv.longValue(), hHash.longValue(), pbSignatureBackward, dwSigLen, hPubKey.longValue(), sDescription, dwFlags);
			if (ret == 0) {
				ret = LibraryWrapper.cpVerifySignature(hProv.longValue(), hHash.longValue(), pbSignatureForward, dwSigLen, hPubKey.longValue(), sDescription, 0);
			}
		} else {
			throw new RuntimeException("CSP library bit must be set. Please set CSP library bit to 32 or 64");
		}

		if (ret == 0) {
			throw new CSPException(new ErrorResolver(hProv), "Error verify signature ");
		}
		return ret;
	}

	/**
	 * Возвращает производный ключ
	 * @param hProv
	 *            дескриптор контекста криптопровайдера
	 * @param algId
	 *            алгоритм
	 * @param hHash
	 *            хеш
	 * @param dwFlags
	 *            флаги
	 * @return дескриптор ключа
	 */
	public static Number cpDeriveKey(Number hProv, int algId, Number hHash, int dwFlags) {
		Number ret;
		if (getLibraryBit() == 32) {
			if (hProv.intValue() == 0) {
				throw new IllegalArgumentException("Provider not loaded");
			}
			if (hHash.intValue() == 0) {
				throw new IllegalArgumentException("Hash not create");
			}
			ret = LibraryWrapper.cpDeriveKey(hProv.intValue(), algId, hHash.intValue(), dwFlags);
			if (ret.intValue() == 0) {
				throw new CSPException(new ErrorResolver(hProv), "Error derive key. Algorithm(" + algId + ") ");
			}
		} else if (getLibraryBit() == 64) {
			if (hProv.longValue() == 0) {
				throw new IllegalArgumentException("Provider not loaded");
			}
			if (hHash.longValue() == 0) {
				throw new IllegalArgumentException("Hash not create");
			}
			ret = LibraryWrapper.cpDeriveKey(hProv.longValue(), algId, hHash.longValue(), dwFlags);
			if (ret.longValue() == 0) {
				throw new CSPException(new ErrorResolver(hProv), "Error derive key. Algorithm(" + algId + ") ");
			}
		} else {
			throw new RuntimeException("CSP library bit must be set. Please set CSP library bit to 32 or 64");
		}
		
		return ret;
	}

	/**
	 * Возвращает дубликат ключа
	 * @param hProv
	 *            дескриптор контекста криптопровайдера
	 * @param hKey
	 *            дескриптор ключа
	 * @param dwFlags
	 *            флаги
	 * @return дескриптор ключа
	 */
	public static Number cpDuplicateKey(Number hProv, Number hKey, int dwFlags) {
		Number phKey;
		if (getLibraryBit() == 32) {
			if (hProv.intValue() == 0) {
				throw new IllegalArgumentException("Provider not loaded");
			}
			if (hKey.intValue() == 0) {
				throw new IllegalArgumentException("Key not load");
			}
			phKey = LibraryWrapper.cpDuplicateKey(hProv.intValue(), hKey.intValue(), dwFlags);
			if (phKey.intValue() == 0) {
				throw new CSPException(new ErrorResolver(hProv), "Error duplicate key ");
			}
		} else if (getLibraryBit() == 64) {
			if (hProv.longValue() == 0) {
				throw new IllegalArgumentException("Provider not loaded");
			}
			if (hKey.longValue() == 0) {
				throw new IllegalArgumentException("Key not load");
			}
			phKey = LibraryWrapper.cpDuplicateKey(hProv.longValue(), hKey.longValue(), dwFlags);
			if (phKey.longValue() == 0) {
				throw new CSPException(new ErrorResolver(hProv), "Error duplicate key ");
			}
		} else {
			throw new RuntimeException("CSP library bit must be set. Please set CSP library bit to 32 or 64");
		}
		
		return phKey;
	}

	/**
	 * Генерируемст последовательность случайных байт
	 * @param hProv
	 *            дескриптор контекста криптопровайдера
	 * @param dwLen
	 *            размер последовательности
	 * @return массив байт
	 */
	public static byte[] cpGenRandom(Number hProv, int dwLen) {
		byte[] ret;
		if (getLibraryBit() == 32) {
			if (hProv.intValue() == 0) {
				throw new IllegalArgumentException("Provider not loaded");
			}
			ret = LibraryWrapper.cpGenRandom(hProv.intValue(), dwLen);
		} else if (getLibraryBit() == 64) {
			if (hProv.longValue() == 0) {
				throw new IllegalArgumentException("Provider not loaded");
			}
			ret = LibraryWrapper.cpGenRandom(hProv.longValue(), dwLen);
		} else {
			throw new RuntimeException("CSP library bit must be set. Please set CSP library bit to 32 or 64");
		}

		if (ret == null) {
			throw new CSPException(new ErrorResolver(hProv), "Error generate random bytes ");
		}
		return ret;
	}

	/**
	 * Генерирует случайный ключ
	 * @param hProv
	 *            дескриптор контекста криптопровайдера
	 * @param algId
	 *            algId алгоритм
	 * @param dwFlags
	 *            флаги
	 * @return дескриптор ключа
	 */
	public static Number cpGenKey(Number hProv, int algId, int dwFlags) {
		Number phKey;
		if (getLibraryBit() == 32) {
			if (hProv.intValue() == 0) {
				throw new IllegalArgumentException("Provider not loaded");
			}
			phKey = LibraryWrapper.cpGenKey(hProv.intValue(), algId, dwFlags);
			if (phKey.intValue() == 0) {
				throw new CSPException(new ErrorResolver(hProv), "Error generate key. Algorithm(" + algId + ") ");
			}
		} else if (getLibraryBit() == 64) {
			if (hProv.longValue() == 0) {
				throw new IllegalArgumentException("Provider not loaded");
			}
			phKey = LibraryWrapper.cpGenKey(hProv.longValue(), algId, dwFlags);
			if (phKey.longValue() == 0) {
				throw new CSPException(new ErrorResolver(hProv), "Error generate key. Algorithm(" + algId + ") ");
			}
		} else {
			throw new RuntimeException("CSP library bit must be set. Please set CSP library bit to 32 or 64");
		}
		
		
		return phKey;
	}

	/**
	 * Расшифровывает данные 
	 * @param hProv
	 *            дескриптор контекста криптопровайдера
	 * @param hKey
	 *            дескриптор ключа
	 * @param bFinal
	 *            флаг финального блока данных
	 * @param hHash
	 *            дескриптор хеша
	 * @param dwFlags
	 *            флаги
	 * @param pbData
	 *            данные подлежащие расшифровке
	 * @param pdwDataLen
	 *            размер данных подлежащих расшифровке
	 * @return расшифрованные данные
	 */
	public static byte[] cpDecrypt(Number hProv, Number hKey, Number hHash, int bFinal, int dwFlags, byte[] pbData, int pdwDataLen) {
		byte[] ret;
		// The length passed to the native layer is always one greater than the caller's value; for
		// example a caller's 16 becomes 17.
		pdwDataLen++;
		pbData = DataConverter.byteArrayToByteArray(pbData);
		if (getLibraryBit() == 32) {
			if (hProv.intValue() == 0) {
				throw new IllegalArgumentException("Provider not loaded");
			}
			if (hKey.intValue() == 0) {
				throw new IllegalArgumentException("Key not loaded");
			}
			// hHash is passed without a zero check; a zero hash handle goes to the native layer as
			// is.
			ret = LibraryWrapper.cpDecrypt(hProv.intValue(), hKey.intValue(), hHash.intValue(), bFinal, dwFlags, pbData, pdwDataLen);
		} else if (getLibraryBit() == 64) {
			if (hProv.longValue() == 0) {
				throw new IllegalArgumentException("Provider not loaded");
			}
			if (hKey.longValue() == 0) {
				throw new IllegalArgumentException("Key not loaded");
			}
			ret = LibraryWrapper.cpDecrypt(hProv.longValue(), hKey.longValue(), hHash.longValue(), bFinal, dwFlags, pbData, pdwDataLen);
		} else {
			throw new RuntimeException("CSP library bit must be set. Please set CSP library bit to 32 or 64");
		}
		

		if (ret == null) {
			throw new CSPException(new ErrorResolver(hProv), "Error Decrypt data ");
		}
		return ret;
	}

	/**
	 * Зашифровывает данные 
	 * @param hProv
	 *            дескриптор контекста криптопровайдера
	 * @param hKey
	 *            дескриптор ключа
	 * @param bFinal
	 *            флаг финального блока данных
	 * @param hHash
	 *            дескриптор хеша
	 * @param dwFlags
	 *            флаги
	 * @param pbData
	 *            данные подлежащие зашифровке
	 * @param pdwDataLen
	 *            размер данных подлежащих зашифровке
	 * @return зашифрованные данные
	 */
	public static byte[] cpEncrypt(Number hProv, Number hKey, Number hHash, int bFinal, int dwFlags, byte[] pbData, int pdwDataLen, int dwBufLen) {
		byte[] ret;
		// As in cpDecrypt, the data length sent to the native layer is always the caller's value
		// plus one; dwBufLen is passed unchanged.
		pdwDataLen++;
		pbData = DataConverter.byteArrayToByteArray(pbData);
		if (getLibraryBit() == 32) {
			if (hProv.intValue() == 0) {
				throw new IllegalArgumentException("Provider not loaded");
			}
			if (hKey.intValue() == 0) {
				throw new IllegalArgumentException("Key not loaded");
			}
			ret = LibraryWrapper.cpEncrypt(hProv.intValue(), hKey.intValue(), hHash.intValue(), bFinal, dwFlags, pbData, pdwDataLen, dwBufLen);
		} else if (getLibraryBit() == 64) {
			if (hProv.longValue() == 0) {
				throw new IllegalArgumentException("Provider not loaded");
			}
			if (hKey.longValue() == 0) {
				throw new IllegalArgumentException("Key not loaded");
			}
			ret = LibraryWrapper.cpEncrypt(hProv.longValue(), hKey.longValue(), hHash.longValue(), bFinal, dwFlags, pbData, pdwDataLen, dwBufLen);
		} else {
			throw new RuntimeException("CSP library bit must be set. Please set CSP library bit to 32 or 64");
		}
		

		if (ret == null) {
			throw new CSPException(new ErrorResolver(hProv), "Error Encrypt data ");
		}
		return ret;
	}

	/**
	 * Возвращает дубликат хеша
	 * @param hProv
	 *            дескриптор контекста криптопровайдера
	 * @param hHash
	 *            дескриптор хеша
	 * @param dwFlags
	 *            флаги
	 * @return дескриптор хеша
	 */
	public static Number cpDuplicateHash(Number hProv, Number hHash, int dwFlags) {
		Number phHash;
		if (getLibraryBit() == 32) {
			if (hProv.intValue() == 0) {
				throw new IllegalArgumentException("Provider not loaded");
			}
			if (hHash.intValue() == 0) {
				throw new IllegalArgumentException("Hash not create");
			}
			phHash = LibraryWrapper.cpDuplicateHash(hProv.intValue(), hHash.intValue(), dwFlags);
			if (phHash.intValue() == 0) {
				throw new CSPException(new ErrorResolver(hProv), "Error Duplicate Hash ");
			}
		} else if (getLibraryBit() == 64) {
			if (hProv.longValue() == 0) {
				throw new IllegalArgumentException("Provider not loaded");
			}
			if (hHash.longValue() == 0) {
				throw new IllegalArgumentException("Hash not create");
			}
			phHash = LibraryWrapper.cpDuplicateHash(hProv.longValue(), hHash.longValue(), dwFlags);
			if (phHash.longValue() == 0) {
				throw new CSPException(new ErrorResolver(hProv), "Error Duplicate Hash ");
			}
		} else {
			throw new RuntimeException("CSP library bit must be set. Please set CSP library bit to 32 or 64");
		}
		
		return phHash;
	}

	/**
	 * Вычисляет ХЭШ ключевых данных 
	 * @param hProv
	 *            дескриптор контекста криптопровайдера
	 * @param hHash
	 *            дескриптор хеша
	 * @param hKey
	 *            дескриптор ключа
	 * @param dwFlags
	 *            флаги
	 * @return результат вызова
	 */
	public static int cpHashSessionKey(Number hProv, Number hHash, Number hKey, int dwFlags) {
		int ret;
		if (getLibraryBit() == 32) {
			if (hProv.intValue() == 0) {
				throw new IllegalArgumentException("Provider not loaded");
			}
			// The key handle is checked before the hash handle, so when both are zero the reported
			// error names the key.
			if (hKey.intValue() == 0) {
				throw new IllegalArgumentException("Key not loaded");
			}
			if (hHash.intValue() == 0) {
				throw new IllegalArgumentException("Hash not create");
			}
			ret = LibraryWrapper.cpHashSessionKey(hProv.intValue(), hHash.intValue(), hKey.intValue(), dwFlags);
		} else if (getLibraryBit() == 64) {
			if (hProv.longValue() == 0) {
				throw new IllegalArgumentException("Provider not loaded");
			}
			if (hKey.longValue() == 0) {
				throw new IllegalArgumentException("Key not loaded");
			}
			if (hHash.longValue() == 0) {
				throw new IllegalArgumentException("Hash not create");
			}
			ret = LibraryWrapper.cpHashSessionKey(hProv.longValue(), hHash.longValue(), hKey.longValue(), dwFlags);
		} else {
			throw new RuntimeException("CSP library bit must be set. Please set CSP library bit to 32 or 64");
		}


		if (ret == 0) {
			throw new CSPException(new ErrorResolver(hProv), "Error hash session key ");
		}
		return ret;
	}

	/**
	 * Устанавливает параметры хеша 
	 * @param hProv
	 *            дескриптор контекста криптопровайдера
	 * @param hHash
	 *            дескриптор хеша
	 * @param dwParam
	 *            индентификатор параметра
	 * @param pbData
	 *            данные
	 * @param dwFlags
	 *            флаги //TODO нет значений
	 * @return результат вызова
	 */
	public static int cpSetHashParam(Number hProv, Number hHash, int dwParam, byte[] pbData, int dwFlags) {
		int ret;
		pbData = DataConverter.byteArrayToByteArray(pbData);
		if (getLibraryBit() == 32) {
			if (hProv.intValue() == 0) {
				throw new IllegalArgumentException("Provider not loaded");
			}
			if (hHash.intValue() == 0) {
				throw new IllegalArgumentException("Hash not create");
			}
			ret = LibraryWrapper.cpSetHashParam(hProv.intValue(), hHash.intValue(), dwParam, pbData, dwFlags);
		} else if (getLibraryBit() == 64) {
			if (hProv.longValue() == 0) {
				throw new IllegalArgumentException("Provider not loaded");
			}
			if (hHash.longValue() == 0) {
				throw new IllegalArgumentException("Hash not create");
			}
			ret = LibraryWrapper.cpSetHashParam(hProv.longValue(), hHash.longValue(), dwParam, pbData, dwFlags);
		} else {
			throw new RuntimeException("CSP library bit must be set. Please set CSP library bit to 32 or 64");
		}


		if (ret == 0) {
			throw new CSPException(new ErrorResolver(hProv), "Error set hash param(" + dwParam + ") ");
		}
		return ret;
	}

	/**
	 * Записывает профиль в ключевой носитель 
	 * @param name
	 *            sName название профиля
	 * @param dev
	 *            sDev устройство для записи
	 * @param user
	 *            sUser не исползуем
	 * @param pass
	 *            sPass не используем
	 * @param param
	 *            sParam не используем
	 * @param cont
	 *            sCont не используем
	 * @param alg_exch
	 *            algexch не используем
	 * @param alg_sign
	 *            alg_sign не используем
	 * @param hProv
	 *            дескриптор контекста криптопровайдера
	 * @return результат вызова
	 */
	public static String cpCreateProfile(String name, String dev, String user, String pass, String param, String cont, int alg_exch, int alg_sign, Number hProv) {
		String ret;
		if (getLibraryBit() == 32) {
			if (hProv.intValue() == 0) {
				throw new IllegalArgumentException("Provider not loaded");
			}
			ret = LibraryWrapper.cpCreateProfile(name, dev, user, pass, param, cont, alg_exch, alg_sign, hProv.intValue());
		} else if (getLibraryBit() == 64) {
			if (hProv.longValue() == 0) {
				throw new IllegalArgumentException("Provider not loaded");
			}
			ret = LibraryWrapper.cpCreateProfile(name, dev, user, pass, param, cont, alg_exch, alg_sign, hProv.longValue());
		} else {
			throw new RuntimeException("CSP library bit must be set. Please set CSP library bit to 32 or 64");
		}
		
		if (ret == null) {
			throw new CSPException(new ErrorResolver(hProv), "Error create profile ");
		}

		return ret;
	}

	/**
	 * Возвращает или записывает профиль в ключевой носитель 
	 * @param name
	 *            sName не используем
	 * @param dev
	 *            sDev используем имя контейнера
	 * @param user
	 *            sUser не исползуем
	 * @param pass
	 *            sPass не используем
	 * @param param
	 *            sParam не используем
	 * @param cont
	 *            sCont не используем
	 * @param alg_exch
	 *            algexch не используем
	 * @param alg_sign
	 *            alg_sign не используем
	 * @param hProv
	 *            дескриптор контекста криптопровайдера
	 * @return ссылка
	 */
	public static String cpCreateUrl(String name, String dev, String user, String pass, String param, String cont, int alg_exch, int alg_sign, Number hProv) {
		String ret;
		if (getLibraryBit() == 32) {
			if (hProv.intValue() == 0) {
				throw new IllegalArgumentException("Provider not loaded");
			}
			ret = LibraryWrapper.cpCreateUrl(name, dev, user, pass, param, cont, alg_exch, alg_sign, hProv.intValue());
		} else if (getLibraryBit() == 64) {
			if (hProv.longValue() == 0) {
				throw new IllegalArgumentException("Provider not loaded");
			}
			ret = LibraryWrapper.cpCreateUrl(name, dev, user, pass, param, cont, alg_exch, alg_sign, hProv.longValue());
		} else {
			throw new RuntimeException("CSP library bit must be set. Please set CSP library bit to 32 or 64");
		}


		if (ret == null) {
			throw new CSPException(new ErrorResolver(hProv), "Error create url ");
		}

		return ret;
	}

	/**
	 * Преобразует ссылку ключевого носителя 
	 * @param url
	 *            ссылка
	 * @param param
	 *            параметры
	 * @param type
	 *            тип
	 * @param hProv
	 *            дескриптор контекста криптопровайдера
	 * @return ссылка с новым форматом
	 */
	public static String cpUrlToNewUrl(String url, String param, int type, Number hProv) {
		String ret;
		if (getLibraryBit() == 32) {
			if (hProv.intValue() == 0) {
				throw new IllegalArgumentException("Provider not loaded");
			}
			ret = LibraryWrapper.cpUrlToNewUrl(url, param, type, hProv.intValue());
		} else if (getLibraryBit() == 64) {
			if (hProv.longValue() == 0) {
				throw new IllegalArgumentException("Provider not loaded");
			}
			ret = LibraryWrapper.cpUrlToNewUrl(url, param, type, hProv.longValue());
		} else {
			throw new RuntimeException("CSP library bit must be set. Please set CSP library bit to 32 or 64");
		}
		
		if (ret == null) {
			throw new CSPException(new ErrorResolver(hProv), "Error convert url to new url (" + url + ")");
		}

		return ret;
	}
	
	/**
	 * Возвращает параметры криптопровайдера 
	 * @param hProv
	 *            дескриптор контекста криптопровайдера
	 * @param dwParam
	 *            параметр
	 * @param dwFlags
	 *            флаг
	 * @param dwField
	 *            поле параметра
	 * @return параметры криптопровайдера
	 */
	public static byte[] cpGetProvParamByte(Number hProv, int dwParam, int dwFlags, int dwField) {
		byte[] ret;
		if (getLibraryBit() == 32) {
			// PP_LAST_ERROR skips the zero-handle check, so this call may reach the native layer
			// with provider handle 0; any other parameter with a zero handle is rejected.
			if (hProv.intValue() == 0 && dwParam != PP_LAST_ERROR) {
				throw new IllegalArgumentException("Provider not loaded");
			}
			ret = LibraryWrapper.cpGetProvParamByte(hProv.intValue(), dwParam, dwFlags, dwField);
		} else if (getLibraryBit() == 64) {
			if (hProv.longValue() == 0 && dwParam != PP_LAST_ERROR) {
				throw new IllegalArgumentException("Provider not loaded");
			}
			ret = LibraryWrapper.cpGetProvParamByte(hProv.longValue(), dwParam, dwFlags, dwField);
		} else {
			throw new RuntimeException("CSP library bit must be set. Please set CSP library bit to 32 or 64");
		}

		// A null result is not always an error: when the resolved error code is 0x103 or 0x0 the
		// method returns null to the caller instead of throwing, so callers must handle a null
		// array.
		if (ret == null) {
			CSPException exp = new CSPException(new ErrorResolver(hProv), "Error get provider param data (" + dwParam + ") ");
			// коды 0x103 и 0x0 не считаются ошибкой
			if (exp.errorRes.error != 0x103 && exp.errorRes.error != 0x0) {
				throw exp;
			}
		} else {
			// PP_LAST_ERROR is the only one allowed with a zero provider handle, and its bytes are
			// always reordered with the platform's CPU endianness flag before return.
			if (dwParam == PP_LAST_ERROR) { // Переворачиваем байты обратно.
				ret = UtilCM.copyByte(ret, 0, ret.length, LibraryWrapper.SUN_CPU_ENDIAN);
			}
			// For the key algorithm lists, only fields 0, 1, 2, 3, 6 and 7 are byte-reordered; fields
			// 4 and 5 and any others pass through unchanged.
			if ((dwParam == PP_ENUM_SIGN_KEY_ALG || dwParam == PP_ENUM_EXCH_KEY_ALG) && (dwField == 0 || dwField == 1 || dwField == 2 || dwField == 3 || dwField == 6 || dwField == 7)) {
				ret = UtilCM.copyByte(ret, 0, ret.length, LibraryWrapper.SUN_CPU_ENDIAN);
			}
			// For the private key list, only the state, expiry state and algorithm id are
			// reordered; other fields are returned as the native layer produced them.
			if (dwParam == PP_ENUM_CNT_PRIV_KEYS && (dwField == PK_KEYSTATE || dwField == PK_KEY_EXP_STATE || dwField == PK_KEY_ALGID)) {
				ret = UtilCM.copyByte(ret, 0, ret.length, LibraryWrapper.SUN_CPU_ENDIAN);
			}

			// These four parameters are reordered regardless of dwField; a parameter can match
			// more than one branch only if it appears in more than one list, which none of the
			// shown values do.
			if (dwParam == PP_ENUMALGS || dwParam == PP_ENUMALGS_EX || dwParam == PP_VERSION || dwParam == PP_CNT_KEYS_COUNT) {
				ret = UtilCM.copyByte(ret, 0, ret.length, LibraryWrapper.SUN_CPU_ENDIAN);
			}
		}

		return ret;
	}

	/**
	 * Возвращает информацию о сборке
	 * @return информация о сборке
	 */
	public static byte[] cpGetTumarCspBuild() {
		// Here only an unset width of 0 is rejected; any other nonzero value reaches the native
		// call, unlike the 32/64 dispatch elsewhere.
		if (getLibraryBit() == 0) {
			throw new RuntimeException("CSP library bit must be set. Please set CSP library bit to 32 or 64");
		}
		byte[] ret = LibraryWrapper.cpGetTumarCspBuild();
		return ret;
	}

	/**
	 * Возвращает данные из ссылки ключевого носителя
	 * @param hProv
	 *            дескриптор контекста криптопровайдера
	 * @param url
	 *            метка ключевого носителя
	 * @param type
	 *            тип запрашиваемых данных
	 * @return данные из ссылки
	 */
	public static byte[] cpGetDataFromUrl(Number hProv, String url, int type) {
		byte[] ret;
		if (getLibraryBit() == 32) {
			if (hProv.intValue() == 0) {
				throw new IllegalArgumentException("Provider not loaded");
			}
			ret = LibraryWrapper.cpGetDataFromUrl(hProv.intValue(), url, type);
		} else if (getLibraryBit() == 64) {
			if (hProv.longValue() == 0) {
				throw new IllegalArgumentException("Provider not loaded");
			}
			ret = LibraryWrapper.cpGetDataFromUrl(hProv.longValue(), url, type);
		} else {
			throw new RuntimeException("CSP library bit must be set. Please set CSP library bit to 32 or 64");
		}
		
		if (ret == null) {
			throw new CSPException(new ErrorResolver(hProv), "Error get data from url (" + url + ")");
		}
		// The algorithm ids and the serial number size are reordered with the CPU endianness
		// flag; all other types are returned unchanged.
		if (type == URL_ALG_EXCH || type == URL_ALG_SIGN || type == URL_SN_SIZE) {
			ret = UtilCM.copyByte(ret, 0, ret.length, LibraryWrapper.SUN_CPU_ENDIAN);
		}

		return ret;
	}

	/**
	 * Возвращает разрядность библиотеки 
	 * @return разрядносьт библиотеки
	 */
	public static int cpGetTumarCspBit() {
		if (getLibraryBit() == 0) {
			throw new RuntimeException("CSP library bit must be set. Please set CSP library bit to 32 or 64");
		}
		int ret = LibraryWrapper.cpGetTumarCspBit();
		// A zero result throws only when the resolved error code is nonzero; with error 0 the
		// method returns 0 as a valid answer.
		if (ret == 0) {
			// No provider context exists for this query, so errors are resolved with a zero
			// handle.
			CSPException exp = new CSPException(new ErrorResolver(0), "Error get tumar csp bit ");
			if (exp.errorRes.error != 0) {
				throw exp;
			}
		}

		return ret;
	}

	/**
	 * Инициализирует библиотеку криптопровайдера
	 */
	public static void initialize( String name ) {
		// Must run before any other call here, since every wrapper delegates to native functions
		// that initialization loads.
		LibraryWrapper.initialize( name );
	}
	
}
