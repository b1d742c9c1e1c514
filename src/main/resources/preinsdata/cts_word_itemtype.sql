MERGE INTO t_cts_word_itemtype (fid, fnumber, fname, fenable) KEY (fid) VALUES (1010, 'FieldAp', '字段', '1');
MERGE INTO t_cts_word_itemtype (fid, fnumber, fname, fenable) KEY (fid) VALUES (1011, 'EntryFieldAp', '分录字段', '1');
MERGE INTO t_cts_word_itemtype (fid, fnumber, fname, fenable) KEY (fid) VALUES (1012, 'ListColumnAp', '列表列', '1');
MERGE INTO t_cts_word_itemtype (fid, fnumber, fname, fenable) KEY (fid) VALUES (1013, 'CardListColumnAp', '卡片列表列', '1');
