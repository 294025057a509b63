package ru.sylenix.assistant.messages;

/**
 * Fragment of a file with wide (UTF-16) file names: the fields of TcmFileFragment. In binary mode
 * it is packed by FileFragmentCodec (every field but MimeData); in JSON mode it is written like
 * TcmFileFragment.
 */
public class TcmFileFragmentW extends TcmFileFragment {
}
