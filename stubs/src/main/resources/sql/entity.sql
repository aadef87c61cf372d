-- Host stand-in sample data for the business entities of the registry ("entities" in host.json).
-- Runs once on a new database, after datacenter.sql. Each entity reads from one table or view
-- whose column names are the entity's ORM field paths (e.g. "entryentity.qty").

-- base data "dmo_material" (multi-select and flex fields point at it); enable '0' = disabled
CREATE TABLE public.t_dmo_material (id bigint PRIMARY KEY, number varchar(30), name varchar(100), enable char(1));
INSERT INTO public.t_dmo_material VALUES
  (3001, 'M001', '钢板', '1'),
  (3002, 'M002', '螺栓', '1'),
  (3003, 'M003', '旧垫片', '0');

-- "dmo_demo_bill": main table, entry table "entryentity", multi-select materials per entry
CREATE TABLE public.t_dmo_demo_bill (id bigint PRIMARY KEY, billno varchar(30) NOT NULL, customer varchar(100),
  amount numeric(18, 2), bizdate timestamp, status varchar(10), remark text);
CREATE TABLE public.t_dmo_demo_bill_entry (entryid bigint PRIMARY KEY, id bigint NOT NULL REFERENCES
  public.t_dmo_demo_bill (id), seq int, qty numeric(23, 4), colors varchar(100), auxprop varchar(500));
CREATE TABLE public.t_dmo_demo_bill_material (entryid bigint NOT NULL REFERENCES public.t_dmo_demo_bill_entry
  (entryid), materialid bigint NOT NULL REFERENCES public.t_dmo_material (id));

INSERT INTO public.t_dmo_demo_bill VALUES
  (1001, 'DB-001', 'Acme Ltd', 1200.00, '2024-01-05 09:30:00', 'A',
   'Steel plates and bolts for the January order, delivered in two lots.'),
  (1002, 'DB-002', 'Globex', 560.50, '2024-02-10 14:00:00', 'B', 'Second demo bill.'),
  (1003, 'DB-003', 'Initech', 89.90, '2024-03-15 08:15:00', 'C', NULL);
INSERT INTO public.t_dmo_demo_bill_entry VALUES
  (2001, 1001, 1, 10, 'R,G', '{"f_material":"3001","f_batch":"B2401"}'),
  (2002, 1001, 2, 5.5, 'B', '{"f_batch":"B2402"}'),
  (2003, 1001, 3, 1, NULL, NULL),
  (2004, 1002, 1, 20, 'R,G,B', '{"f_material":"3003"}'),
  (2005, 1002, 2, 2, 'G', '{"f_material":"3002","f_batch":"B2403"}'),
  (2006, 1003, 1, 7, NULL, '{"f_material":"3001"}'),
  (2007, 1003, 2, 3, 'R', NULL);
INSERT INTO public.t_dmo_demo_bill_material VALUES
  (2001, 3001), (2001, 3002), (2002, 3002), (2004, 3001), (2004, 3003), (2005, 3002), (2006, 3001);

-- one row per bill, entry and selected material; "remark" holds the start of the large text,
-- "remark_tag" all of it
CREATE VIEW public.v_dmo_demo_bill AS
SELECT b.id AS "id", b.billno AS "billno", b.customer AS "customer", b.amount AS "amount",
       b.bizdate AS "bizdate", b.status AS "status", left(b.remark, 20) AS "remark", b.remark AS "remark_tag",
       e.entryid AS "entryentity.id", e.qty AS "entryentity.qty", m.name AS "entryentity.materials.name",
       e.colors AS "entryentity.colors", e.auxprop AS "entryentity.auxprop"
  FROM public.t_dmo_demo_bill b
  LEFT JOIN public.t_dmo_demo_bill_entry e ON e.id = b.id
  LEFT JOIN public.t_dmo_demo_bill_material em ON em.entryid = e.entryid
  LEFT JOIN public.t_dmo_material m ON m.id = em.materialid;
