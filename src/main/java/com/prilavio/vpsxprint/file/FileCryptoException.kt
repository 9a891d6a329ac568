package com.prilavio.vpsxprint.file

import com.prilavio.vpsxprint.R
import com.prilavio.vpsxprint.VxApplication

/** *
Custom error type for handling file cryptography-related errors. */
sealed class FileCryptoException(message: String) : Exception(message)
{
    /**
    Custom error with a message. */
    class Custom(message: String) : FileCryptoException(message)

    /**
    Failed to decrypt file. */
    class DecryptionFailed : FileCryptoException(VxApplication.getContext().getString(R.string.DecryptionFailed))

    /**
    Decryption operation was cancelled. */
    class DecryptionCancelled : FileCryptoException(VxApplication.getContext().getString(R.string.DecryptionCancelled))

    /**
    Failed to encrypt file. */
    class EncryptionFailed : FileCryptoException(VxApplication.getContext().getString(R.string.EncryptionFailed))

    /**
    Encryption keys could not be found. */
    class EncryptionKeyNotFound : FileCryptoException(VxApplication.getContext().getString(R.string.EncryptionKeyNotFound))

    /**
    Encryption operation was cancelled. */
    class EncryptionCancelled : FileCryptoException(VxApplication.getContext().getString(R.string.EncryptionCancelled))

    /**
    Sealing failed. */
    class SealingFailed : FileCryptoException(VxApplication.getContext().getString(R.string.SealingFailed))

    /**
    Generated public key is invalid. */
    class InvalidPublicKey : FileCryptoException(VxApplication.getContext().getString(R.string.InvalidPublicKey))

    /**
    Failed to create an output file. */
    class OutputFileCreationFailed : FileCryptoException(VxApplication.getContext().getString(R.string.OutputFileCreationFailed))

    /**
    Input file could not be found. */
    class InputFileNotFound : FileCryptoException(VxApplication.getContext().getString(R.string.InputFileNotFound))

    /**
    Error renaming the file after operation. */
    class RenameFileFailed : FileCryptoException(VxApplication.getContext().getString(R.string.RenameFileFailed))

    /**
    Invalid file prefix encountered. */
    class InvalidFilePrefix : FileCryptoException(VxApplication.getContext().getString(R.string.InvalidFilePrefix))

    /**
    File is not encrypted. */
    class FileIsNotEncrypted : FileCryptoException(VxApplication.getContext().getString(R.string.FileIsNotEncrypted))

    /**
    Error writing to file. */
    class WriteFileError : FileCryptoException(VxApplication.getContext().getString(R.string.WriteFileError))

    /**
    Error reading from file. */
    class ReadFileError : FileCryptoException(VxApplication.getContext().getString(R.string.ReadFileError))
}
